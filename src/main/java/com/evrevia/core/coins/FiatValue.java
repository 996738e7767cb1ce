package com.evrevia.core.coins;

import com.evrevia.core.util.MonetaryFormat;

import java.math.RoundingMode;

/**
 * Amounts of fiat money, such as exchange rates from the rate servers.
 */
public final class FiatValue {

    private FiatValue() {
    }

    /**
     * An amount of the currency from a decimal string, e.g. "64123.45". Decimals past
     * {@link FiatType#UNIT_EXPONENT} are rounded half up.
     */
    public static Value parse(String currencyCode, String decimal) {
        // Builds a new FiatType on each call; because equality goes by code, the result still
        // mixes with other values of that currency. For example, "0.123456789" becomes 12345679
        // units.
        return new FiatType(currencyCode).value(
                MonetaryFormat.toUnits(decimal, FiatType.UNIT_EXPONENT, RoundingMode.HALF_UP));
    }
}
