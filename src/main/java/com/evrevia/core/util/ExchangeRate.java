package com.evrevia.core.util;

import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ValueType;

import java.io.Serializable;

/**
 * Converts values between a source and a destination value type.
 */
public interface ExchangeRate extends Serializable {
    Value convert(Value from);

    ValueType getOtherType(ValueType known);

    ValueType getSourceType();

    ValueType getDestinationType();

    boolean canConvert(ValueType fromType, ValueType toType);

    boolean canConvert(ValueType toType);
}
