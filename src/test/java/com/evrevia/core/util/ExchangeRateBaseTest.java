package com.evrevia.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.coins.FiatValue;
import com.evrevia.core.coins.TestValueType;
import com.evrevia.core.coins.Value;

import org.junit.Test;

public class ExchangeRateBaseTest {
    private static final TestValueType ETH = new TestValueType("ETH", 18, 1);

    @Test
    public void convertsBothWaysRoundingHalfUp() {
        // 1 ETH = 2000.5 USD
        ExchangeRateBase rate = new ExchangeRateBase(ETH.oneCoin(), FiatValue.parse("USD", "2000.5"));
        Value usd = rate.convert(Value.parse(ETH, "0.25"));
        assertEquals(FiatValue.parse("USD", "500.125"), usd);
        assertEquals(Value.parse(ETH, "0.25"), rate.convert(usd));
        // 0.00000003 USD = 14996250.94 wei, rounded up; 0.00000001 USD = 4998750.31 wei, rounded down
        assertEquals("14996251", rate.convert(FiatValue.parse("USD", "0.00000003")).toUnitsString());
        assertEquals("4998750", rate.convert(FiatValue.parse("USD", "0.00000001")).toUnitsString());
        // 1 wei = 0.0000000000000020005 USD, below the last fiat decimal
        assertEquals(FiatValue.parse("USD", "0"), rate.convert(Value.parse(ETH, "0.000000000000000001")));

        assertEquals(ETH, rate.getSourceType());
        assertEquals(FiatValue.parse("USD", "1").type, rate.getDestinationType());
        assertEquals(ETH, rate.getOtherType(rate.getDestinationType()));
        assertTrue(rate.canConvert(rate.getDestinationType(), ETH));
        assertTrue(rate.canConvert(ETH));
        assertFalse(rate.canConvert(ETH, ETH));
        assertFalse(rate.canConvert(FiatValue.parse("EUR", "1").type));
        try {
            rate.convert(FiatValue.parse("EUR", "1"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            new ExchangeRateBase(ETH.oneCoin(), FiatValue.parse("USD", "0"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
