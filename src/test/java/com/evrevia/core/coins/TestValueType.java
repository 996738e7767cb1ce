/*
 * A ValueType whose symbol, decimals and dust limit come from its constructor, so value tests do
 * not depend on a real coin.
 */
package com.evrevia.core.coins;

import java.math.BigInteger;

/** A coin-like type for value tests: symbol, decimals and dust limit as given. */
public class TestValueType implements ValueType {
    private final String mSymbol;
    private final int mExponent;
    private final long mMinNonDust;

    public TestValueType(String symbol, int exponent, long minNonDust) {
        mSymbol = symbol;
        mExponent = exponent;
        mMinNonDust = minNonDust;
    }

    /**
     * For example "TST" gives the id "tst.test".
     */
    @Override public String getId() { return mSymbol.toLowerCase() + ".test"; }
    @Override public String getSymbol() { return mSymbol; }
    @Override public int getUnitExponent() { return mExponent; }
    /**
     * With exponent 8, one coin is 10^8 = 100,000,000 units.
     */
    @Override public Value oneCoin() { return value(BigInteger.TEN.pow(mExponent)); }
    /**
     * The largest amount is Long.MAX_VALUE units, whatever the exponent.
     */
    @Override public Value maxCoin() { return value(BigInteger.valueOf(Long.MAX_VALUE)); }
    /**
     * The constructor's dust limit in units, e.g. 546.
     */
    @Override public Value getMinNonDust() { return value(BigInteger.valueOf(mMinNonDust)); }
    @Override public Value value(BigInteger units) { return Value.valueOf(this, units); }
    /**
     * No alias: the type stands for itself.
     */
    @Override public ValueType aliasOf() { return null; }
}
