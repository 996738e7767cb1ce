/*
 * Builds and signs one XRP payment from a fixed key. It then compares the serialized signed
 * transaction and its hash byte for byte with an independently produced answer, so any change to
 * field order, value encoding or signing breaks it.
 */
package com.evrevia.core.coins.ripple;

import static org.junit.Assert.assertEquals;

import com.evrevia.core.coins.RippleMain;
import com.evrevia.core.wallet.families.ripple.RippleAddress;
import com.evrevia.core.wallet.families.ripple.RippleTransaction;

import java.math.BigInteger;

import org.bitcoinj.core.ECKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class RippleTxBuilderTest {
    /**
     * A payment signed by RippleTransaction has the bytes, signature and hash that ripple-binary-codec 2.11.0 and
     * ripple-keypairs 3.1.0 give for the same fields and key (a 32-bit tag, an invoice id, 2.5 XRP, fee 10 drops,
     * to the genesis account).
     */
    @Test
    public void signedPaymentIsTheOneOfRippleBinaryCodec() throws Exception {
        RippleMain xrp = RippleMain.get();
        ECKey key = ECKey.fromPrivate(Hex.decode("1f1e1d1c1b1a191817161514131211100f0e0d0c0b0a09080706050403020100"));
        RippleAddress from = new RippleAddress(xrp, key.getPubKey());
        // The sender's address is derived from the compressed public key of that private key.
        assertEquals("rUgoBfY9BvpPYGAdVCdX9ivJsvDsyXv9Gr", from.toString());
        RippleTransaction tx = new RippleTransaction(from, new RippleAddress(xrp, "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh"),
                xrp.value(2_500_000L), xrp.value(10L), BigInteger.valueOf(7));
        // 3,000,000,000 exceeds Integer.MAX_VALUE but fits in 32 unsigned bits; it must appear as
        // b2d05e00 after the field code 2e.
        tx.setDestinationTag(BigInteger.valueOf(3_000_000_000L));
        tx.setInvoiceID("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
        tx.sign(key);

        assertEquals("120000228000000024000000072eb2d05e00501100112233445566778899aabbccddeeff0011223344556677"
                + "8899aabbccddeeff6140000000002625a068400000000000000a7321025f7117a78150fe2ef97db7cfc83bd57b2e2c0d0dd2"
                + "5eaf467a4a1c2a45ce148674473045022100eb355b4c9aa6eab9ce3fc3ee2c2dbd9f4521eda793c7909dc42c16909ac07a"
                + "1002200ef81ed682e37ed1e2449e6cd1f76c604c2142a593b4317ec3147a839832d51181148030268a04488647a9bc64a8"
                + "f5bf1cc6db27d3008314b5f762798a53d543a014caf8b297cff8f2f937e8", Hex.toHexString(tx.getRawTx()));
        // The hash is taken over the signed bytes, so it only matches when the signature does.
        assertEquals("612f777f2c05624c2650b9401979284772218e3aaef720c4cb00170dd6c20e6d", tx.getHashAsString());
    }
}
