package com.evrevia.core.coins;

import java.math.BigInteger;

import javax.annotation.Nullable;

/**
 * A kind of money: a coin, a token or a fiat currency. Amounts of it are {@link Value}s
 * counted in whole units of 10^-unitExponent.
 */
public interface ValueType {
    String getId();

    String getSymbol();

    /** Number of decimals of one coin: one coin is 10^exponent units. */
    int getUnitExponent();

    /**
     * One whole coin is 10^unitExponent units.
     */
    Value oneCoin();

    /**
     * May throw UnsupportedOperationException, as FiatType does.
     */
    Value maxCoin();

    /** The smallest amount that is not dust. */
    Value getMinNonDust();

    /**
     * Takes the smallest units, not whole coins.
     */
    Value value(BigInteger units);

    /** The type this one is an alias of, or null. */
    @Nullable
    ValueType aliasOf();
}
