package com.evrevia.core.coins;

import com.evrevia.core.Preconditions;

import java.math.BigInteger;

/**
 * A fiat currency as a {@link ValueType}; its id and symbol are the currency code. Amounts keep
 * {@link #UNIT_EXPONENT} decimals so that prices of cheap coins survive.
 */
public final class FiatType implements ValueType {

    /**
     * With 8 decimals, a price as small as 0.00000001 still survives; FiatValue.parse rounds away
     * anything finer.
     */
    public static final int UNIT_EXPONENT = 8;

    private final String mCurrencyCode;

    public FiatType(String currencyCode) {
        // Null and empty codes are refused here, so equals, hashCode and toString can use the code
        // without a null check.
        Preconditions.checkArgument(currencyCode != null && !currencyCode.isEmpty(), "No currency code");
        mCurrencyCode = currencyCode;
    }

    @Override
    public String getId() {
        return mCurrencyCode;
    }

    @Override
    public String getSymbol() {
        return mCurrencyCode;
    }

    @Override
    public int getUnitExponent() {
        return UNIT_EXPONENT;
    }

    @Override
    public Value oneCoin() {
        // One whole currency unit is 100000000 units.
        return value(BigInteger.TEN.pow(UNIT_EXPONENT));
    }

    /** A currency has no maximum amount. */
    @Override
    public Value maxCoin() {
        throw new UnsupportedOperationException("Fiat currency " + mCurrencyCode + " has no maximum amount");
    }

    /** Any positive amount of money counts. */
    @Override
    public Value getMinNonDust() {
        return value(BigInteger.ONE);
    }

    @Override
    public Value value(BigInteger units) {
        return Value.valueOf(this, units);
    }

    @Override
    public ValueType aliasOf() {
        // A currency is never an alias of another type.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by code alone, so Values of two separately built FiatTypes with the same
        // code can be added and compared.
        return o instanceof FiatType && mCurrencyCode.equals(((FiatType) o).mCurrencyCode);
    }

    @Override
    public int hashCode() {
        return mCurrencyCode.hashCode();
    }

    @Override
    public String toString() {
        return mCurrencyCode;
    }
}
