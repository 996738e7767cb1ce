/*
 * Checks that the exchange's reply classes read JSON into wallet objects. Coin lists are filtered
 * to the coins the wallet knows. Market info keeps its rate and limits at each coin's precision.
 * Transaction status parses addresses and values under the coins named in the reply. Coin types
 * are registered once before the tests so that symbols in replies can be matched.
 */
package com.evrevia.core.exchange.shapeshift.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.EthereumMain;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShapeShiftRepliesTest {
    private static final BitcoinMain BTC = BitcoinMain.get();
    private static final EthereumMain ETH = EthereumMain.get();
    private static final String BTC_ADDRESS = "1BoatSLRHtKNngkdXEeobR76b53LETtpyT";
    private static final String ETH_ADDRESS = "0x00000000000000000000000000000000000000aa";

    @BeforeClass
    public static void registerCoins() {
        CoinID.addCoinType(BTC);
        CoinID.addCoinType(ETH);
    }

    @Test
    public void coinsAreTheAvailableOnesTheWalletKnows() throws Exception {
        ShapeShiftCoins coins = new ShapeShiftCoins(new JSONObject()
                .put("BTC", new JSONObject().put("symbol", "BTC").put("status", "available"))
                .put("ETH", new JSONObject().put("symbol", "ETH").put("status", "unavailable"))
                .put("NOCOIN", new JSONObject().put("symbol", "NOCOIN").put("status", "available")));
        // ETH is known but unavailable and NOCOIN is unknown, so only BTC remains.
        assertEquals(Collections.singletonList(BTC), coins.availableCoinTypes);
    }

    @Test
    public void marketInfoKeepsTheRatePrecisionAndRoundsTheLimitsInward() throws Exception {
        ShapeShiftMarketInfo info = new ShapeShiftMarketInfo(new JSONObject("{\"pair\":\"eth_btc\","
                + "\"rate\":0.0345678912345,\"limit\":\"1.2345678901234567891\",\"minimum\":0.0000000000000000011}"));
        // The pair string names the deposit coin first, so the reverse order does not match.
        assertTrue(info.isPair(ETH, BTC));
        assertFalse(info.isPair(BTC, ETH));
        // 1000 ETH are 34.5678912345 BTC, not 1000 * 0.03456789
        assertEquals(BTC.value("34.56789123"), info.rate.convert(ETH.value("1000")));
        // The limit is a maximum, so the nineteenth decimal is dropped to stay under it.
        assertEquals(ETH.value("1.234567890123456789"), info.limit);
        // The minimum of 1.1e-18 is rounded up to 2e-18 so it stays at or above the given minimum.
        assertEquals(ETH.value("0.000000000000000002"), info.minimum);

        ShapeShiftMarketInfo error = new ShapeShiftMarketInfo(new JSONObject().put("error", "Unknown pair"));
        assertTrue(error.isError);
        assertEquals("Unknown pair", error.errorMessage);
        // An error reply matches no pair.
        assertFalse(error.isPair(ETH, BTC));
    }

    @Test
    public void txStatusReadsEachReply() throws Exception {
        ShapeShiftTxStatus complete = new ShapeShiftTxStatus(new JSONObject()
                .put("status", "complete").put("address", BTC_ADDRESS).put("incomingCoin", "0.5")
                .put("withdraw", ETH_ADDRESS).put("outgoingCoin", 17.25).put("outgoingType", "ETH")
                .put("transaction", "0xabc"), BTC, "order-1");
        assertEquals(ShapeShiftTxStatus.Status.COMPLETE, complete.status);
        // The deposit address is read under the coin given to the constructor, and the withdrawal
        // address and outgoing value under outgoingType; a numeric outgoingCoin works as well as a
        // string.
        assertEquals(BTC.newAddress(BTC_ADDRESS), complete.address);
        assertEquals(BTC.value("0.5"), complete.incomingValue);
        assertEquals(ETH.newAddress(ETH_ADDRESS), complete.withdraw);
        assertEquals(ETH.value("17.25"), complete.outgoingValue);
        assertEquals("0xabc", complete.transactionId);
        assertEquals("order-1", complete.orderId);

        ShapeShiftTxStatus failed = new ShapeShiftTxStatus(new JSONObject()
                .put("status", "error").put("error", "Address not recognized"), BTC, null);
        assertEquals(ShapeShiftTxStatus.Status.FAILED, failed.status);
        assertEquals("Address not recognized", failed.errorMessage);
        // An error reply leaves the address null.
        assertNull(failed.address);

        ShapeShiftTxStatus other = new ShapeShiftTxStatus(new JSONObject()
                .put("status", "resolved"), BTC, null);
        // A status string outside the ones handled maps to UNKNOWN.
        assertEquals(ShapeShiftTxStatus.Status.UNKNOWN, other.status);
    }
}
