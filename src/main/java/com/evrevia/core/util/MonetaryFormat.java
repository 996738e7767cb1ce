package com.evrevia.core.util;

import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ValueType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Reads decimal amounts of money, e.g. "1.5", into units.
 */
public class MonetaryFormat {

    /** The amount, exactly; more decimals than the type has are refused. */
    public Value parse(ValueType type, String str) {
        return Value.parse(type, str);
    }

    /**
     * The number of 10^-exponent units in a decimal amount. With {@link RoundingMode#UNNECESSARY}
     * more than {@code exponent} decimals are refused; any other mode rounds them.
     *
     * @throws IllegalArgumentException if the string is not a decimal number or has too many decimals
     */
    public static BigInteger toUnits(String decimal, int exponent, RoundingMode rounding) {
        BigDecimal amount;
        try {
            // Exponent notation such as "1e3" and negative amounts are accepted; there is no sign
            // check.
            amount = new BigDecimal(decimal);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a decimal amount: " + decimal, e);
        }
        try {
            // "1.5" with exponent 8 gives 150000000. "0.123" with exponent 2 throws under
            // UNNECESSARY and gives 12 under HALF_UP.
            return amount.movePointRight(exponent).setScale(0, rounding).toBigIntegerExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("More than " + exponent + " decimals: " + decimal, e);
        }
    }
}
