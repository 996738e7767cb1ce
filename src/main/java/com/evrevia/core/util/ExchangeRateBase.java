/*
 * Converts amounts between the two value types of one rate, in either direction. The public
 * convert picks the direction by matching the input's type against either side. The private
 * convert then does integer arithmetic on raw units. getOtherType and both canConvert methods
 * answer type questions against the same pair and do not depend on order.
 */
package com.evrevia.core.util;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ValueType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * A rate saying that {@link #value1} is worth {@link #value2}; it converts amounts of either
 * type into the other, rounded half up to a whole unit of the result.
 */
public class ExchangeRateBase implements ExchangeRate {

    public final Value value1;
    public final Value value2;

    public ExchangeRateBase(Value value1, Value value2) {
        Preconditions.checkArgument(!value1.type.equals(value2.type), "A rate needs two types");
        // Requiring both values to be positive guarantees the divisor in the private convert is
        // never zero.
        Preconditions.checkArgument(value1.isPositive() && value2.isPositive(), "A rate needs two positive values");
        this.value1 = value1;
        this.value2 = value2;
    }

    @Override
    public Value convert(Value from) {
        if (from.isOfType(value1)) {
            return convert(from.getBigInt(), value1, value2);
        } else if (from.isOfType(value2)) {
            return convert(from.getBigInt(), value2, value1);
        }
        // A value of any type outside the pair is refused, never passed through unchanged.
        throw new IllegalArgumentException("Cannot convert " + from.type.getId() + " with a rate of "
                + value1.type.getId() + " to " + value2.type.getId());
    }

    /** units of from's type times to/from, in to's type */
    private static Value convert(BigInteger units, Value from, Value to) {
        // Worked example: a rate of 100 units of A to 250 units of B maps 3 units of A to
        // 3*250/100 = 7.5, which rounds half up to 8 units of B. Multiplying before dividing keeps
        // precision until that single rounding step.
        BigDecimal result = new BigDecimal(units.multiply(to.getBigInt()))
                .divide(new BigDecimal(from.getBigInt()), 0, RoundingMode.HALF_UP);
        // The division already produced scale 0, so toBigIntegerExact cannot find a fraction here.
        return to.type.value(result.toBigIntegerExact());
    }

    @Override
    public ValueType getOtherType(ValueType known) {
        if (value1.isOfType(known)) {
            return value2.type;
        } else if (value2.isOfType(known)) {
            return value1.type;
        }
        throw new IllegalArgumentException("Type " + known.getId() + " is not part of this rate");
    }

    @Override
    public ValueType getSourceType() {
        // Only value1 counts as the source, even though convert accepts either side.
        return value1.type;
    }

    @Override
    public ValueType getDestinationType() {
        return value2.type;
    }

    @Override
    public boolean canConvert(ValueType fromType, ValueType toType) {
        return (value1.isOfType(fromType) && value2.isOfType(toType))
                || (value2.isOfType(fromType) && value1.isOfType(toType));
    }

    @Override
    public boolean canConvert(ValueType toType) {
        return value1.isOfType(toType) || value2.isOfType(toType);
    }
}
