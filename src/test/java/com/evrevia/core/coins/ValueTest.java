/*
 * Checks Value: exact arithmetic in units, refusal to mix types, comparison and dust, and parsing
 * and formatting of coin and fiat amounts. All tests use TestValueType with 8 decimals and a dust
 * limit of 546 units, plus FiatValue for the fiat cases.
 */
package com.evrevia.core.coins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.util.MonetaryFormat;

import org.junit.Test;

import java.math.BigInteger;

public class ValueTest {
    /**
     * Same decimals and dust limit but another symbol, so OTHER's values are a different type.
     */
    private static final TestValueType TST = new TestValueType("TST", 8, 546);
    private static final TestValueType OTHER = new TestValueType("OTH", 8, 546);

    /**
     * Builds a TST value from raw units.
     */
    private static Value units(long units) {
        return TST.value(BigInteger.valueOf(units));
    }

    @Test
    public void arithmeticKeepsExactUnitsAndRefusesMixedTypes() {
        assertEquals(units(150), units(100).add(units(50)));
        assertEquals(units(-50), units(100).subtract(units(150)));
        assertEquals(units(70), units(100).subtract(BigInteger.valueOf(30)));
        assertEquals(units(300), units(100).multiply(3));
        // Division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3.
        assertEquals(units(3), units(7).divide(2));
        assertEquals(units(-3), units(-7).divide(2));
        assertEquals(units(-7), units(7).negate());
        // far beyond a long: 10^30 units stay exact, but getValue refuses them
        Value big = TST.value(BigInteger.TEN.pow(30));
        // 10^30 plus 1 unit stays exact as a BigInteger.
        assertEquals("1000000000000000000000000000001", big.add(units(1)).toUnitsString());
        try {
            big.getValue();
            fail();
        } catch (ArithmeticException expected) {
        }
        try {
            // Adding values of two types throws rather than converting.
            units(1).add(OTHER.oneCoin());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void comparisonAndDust() {
        assertTrue(units(1).isLessThan(units(2)));
        assertTrue(units(2).isGreaterOrEqualThan(units(2)));
        // within includes both ends: 5 and 10 are inside [5, 10], 11 is not.
        assertTrue(units(5).within(units(5), units(10)));
        assertTrue(units(10).within(units(5), units(10)));
        assertFalse(units(11).within(units(5), units(10)));
        assertEquals(units(9), Value.max(units(9), units(3)));
        assertTrue(units(1).isPositive() && units(-1).isNegative() && units(0).signum() == 0);
        assertTrue(Value.canCompare(units(1), units(2)));
        assertFalse(Value.canCompare(units(1), OTHER.oneCoin()));
        assertFalse(Value.canCompare(units(1), null));
        // equals just returns false for another type, while compareTo below throws.
        assertFalse(units(1).equals(OTHER.value(BigInteger.ONE)));
        try {
            units(1).compareTo(OTHER.oneCoin());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Below the 546-unit limit is dust: 545 is, 546 is not, and negative amounts count as
        // dust.
        assertTrue(units(545).isDust());
        assertFalse(units(546).isDust());
        assertTrue(units(-1000).isDust());
    }

    @Test
    public void parseAndFormat() {
        Value v = Value.parse(TST, "1.5");
        // "1.5" with 8 decimals is 1.5 × 10^8 = 150,000,000 units.
        assertEquals(BigInteger.valueOf(150000000), v.getBigInt());
        assertEquals("1.5", v.toPlainString());
        assertEquals("1.5 TST", v.toFriendlyString());
        assertEquals("150000000", v.toUnitsString());
        assertEquals("0", units(0).toPlainString());
        // One negative unit prints with all 8 decimals.
        assertEquals("-0.00000001", units(-1).toPlainString());
        // Trailing zeros past the 8th decimal are accepted: 123.45678901 is 12,345,678,901 units.
        assertEquals("12345678901", Value.parse(TST, "123.45678901000").toUnitsString());
        // valueOf reads hex with 0x, 0x1f being 31, while parse below refuses "0x10".
        assertEquals(units(31), Value.valueOf(TST, "0x1f"));
        assertEquals(units(31), Value.valueOf(TST, "31"));
        assertEquals(v, new MonetaryFormat().parse(TST, "1.50"));
        // too many decimals are refused, not rounded; so is anything that is not a number
        for (String wrong : new String[]{"0.000000001", "1.000000005", "", "abc", "1,5", "1.2.3", "0x10"}) {
            try {
                Value.parse(TST, wrong);
                fail(wrong);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void fiatParseRoundsHalfUpToItsDecimals() {
        // Fiat rounds half up at 8 decimals: 0.123456785 becomes 12,345,679 units and 0.123456784
        // becomes 12,345,678.
        Value rate = FiatValue.parse("USD", "0.123456785");
        assertEquals(new FiatType("USD"), rate.type);
        assertEquals("USD", rate.type.getSymbol());
        assertEquals(BigInteger.valueOf(12345679), rate.getBigInt());
        assertEquals(BigInteger.valueOf(12345678), FiatValue.parse("USD", "0.123456784").getBigInt());
        assertEquals("64123.45", FiatValue.parse("EUR", "64123.45").toPlainString());
        // Fiat values in different currencies cannot be compared.
        assertFalse(Value.canCompare(FiatValue.parse("EUR", "1"), FiatValue.parse("USD", "1")));
        try {
            // A comma as decimal separator is refused.
            FiatValue.parse("USD", "12,5");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
