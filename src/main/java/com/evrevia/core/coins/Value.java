package com.evrevia.core.coins;

import com.evrevia.core.Preconditions;
import com.evrevia.core.util.MonetaryFormat;

import org.bitcoinj.core.Coin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * An exact amount of a {@link ValueType}, kept as an integer number of its smallest units.
 * Arithmetic and comparisons need both values to be of the same type.
 */
public final class Value implements Comparable<Value> {

    public final ValueType type;
    /**
     * Immutable: every operation returns a new Value and leaves this one unchanged.
     */
    private final BigInteger mUnits;

    private Value(ValueType type, BigInteger units) {
        // Neither a null type nor null units are accepted.
        this.type = Preconditions.checkNotNull(type);
        this.mUnits = Preconditions.checkNotNull(units);
    }

    public static Value valueOf(ValueType type, BigInteger units) {
        return new Value(type, units);
    }

    /**
     * An amount from a string of units: decimal, or hexadecimal with a "0x" prefix.
     */
    public static Value valueOf(ValueType type, String units) {
        // "0x10" gives 16 units. A sign before the prefix is not recognised: "-0x10" is read as
        // decimal and throws NumberFormatException.
        if (units.startsWith("0x") || units.startsWith("0X")) {
            return new Value(type, new BigInteger(units.substring(2), 16));
        }
        return new Value(type, new BigInteger(units));
    }

    /**
     * An amount from a decimal number of coins, e.g. "1.5". More decimals than the type has
     * are refused rather than rounded.
     */
    public static Value parse(ValueType type, String decimal) {
        // For example, "1.5" with 8 decimals gives 150000000 units.
        return new Value(type, MonetaryFormat.toUnits(decimal, type.getUnitExponent(), RoundingMode.UNNECESSARY));
    }

    public static boolean canCompare(Value a, Value b) {
        // Null-safe check, unlike compareTo, which throws when the types differ.
        return a != null && b != null && a.type.equals(b.type);
    }

    public static Value max(Value a, Value b) {
        // Returns a when the two are equal; mixing types throws IllegalArgumentException.
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** The units as a long; throws ArithmeticException if they do not fit. */
    public long getValue() {
        // Large amounts do not fit: 10 ETH is 10^19 wei, past Long.MAX_VALUE (about 9.2×10^18).
        // Use getBigInt for those.
        return mUnits.longValueExact();
    }

    public BigInteger getBigInt() {
        return mUnits;
    }

    public Value add(Value other) {
        return new Value(type, mUnits.add(unitsOfSameType(other)));
    }

    public Value subtract(Value other) {
        return new Value(type, mUnits.subtract(unitsOfSameType(other)));
    }

    /**
     * Takes the units as this value's type; no type is checked.
     */
    public Value subtract(BigInteger units) {
        return new Value(type, mUnits.subtract(units));
    }

    public Value multiply(long factor) {
        return new Value(type, mUnits.multiply(BigInteger.valueOf(factor)));
    }

    public Value multiply(BigInteger factor) {
        return new Value(type, mUnits.multiply(factor));
    }

    /** Integer division of the units, truncated toward zero. */
    public Value divide(long divisor) {
        // For example, 7 / 2 gives 3 and -7 / 2 gives -3. A divisor of 0 throws
        // ArithmeticException.
        return new Value(type, mUnits.divide(BigInteger.valueOf(divisor)));
    }

    public Value negate() {
        return new Value(type, mUnits.negate());
    }

    public int signum() {
        return mUnits.signum();
    }

    public boolean isPositive() {
        return signum() > 0;
    }

    public boolean isNegative() {
        return signum() < 0;
    }

    public boolean isLessThan(Value other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterOrEqualThan(Value other) {
        return compareTo(other) >= 0;
    }

    /** Whether min <= this <= max. */
    public boolean within(Value min, Value max) {
        return compareTo(min) >= 0 && compareTo(max) <= 0;
    }

    /** Whether this amount is below the smallest amount the type accepts. */
    public boolean isDust() {
        // Zero and negative amounts count as dust whenever the type's minimum is positive.
        return compareTo(type.getMinNonDust()) < 0;
    }

    public boolean isOfType(ValueType otherType) {
        return type.equals(otherType);
    }

    public boolean isOfType(Value other) {
        return isOfType(other.type);
    }

    @Override
    public int compareTo(Value other) {
        // Values of different types throw rather than compare, which keeps the order consistent
        // with equals.
        return mUnits.compareTo(unitsOfSameType(other));
    }

    /** Decimal number of coins without exponent or trailing zeros, e.g. "1.5". */
    public String toPlainString() {
        // The scale places the decimal point: 150000000 with 8 decimals gives "1.5". toPlainString
        // prints 1000000000 as "10", not "1E+1".
        return new BigDecimal(mUnits, type.getUnitExponent()).stripTrailingZeros().toPlainString();
    }

    /** The plain string followed by the type's symbol, e.g. "1.5 BTC". */
    public String toFriendlyString() {
        return toPlainString() + " " + type.getSymbol();
    }

    /** The units as a decimal integer, e.g. "150000000". */
    public String toUnitsString() {
        return mUnits.toString();
    }

    public Coin toCoin() {
        // Throws ArithmeticException when the units exceed a long; the type is not checked.
        return Coin.valueOf(getValue());
    }

    private BigInteger unitsOfSameType(Value other) {
        if (!isOfType(other)) {
            throw new IllegalArgumentException("Cannot mix " + type.getId() + " with " + other.type.getId());
        }
        return other.mUnits;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Value)) return false;
        Value other = (Value) o;
        // Needs both the same type and the same units, so a coin and a currency with equal units
        // differ.
        return type.equals(other.type) && mUnits.equals(other.mUnits);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal values hash alike.
        return 31 * type.hashCode() + mUnits.hashCode();
    }

    @Override
    public String toString() {
        return toFriendlyString();
    }
}
