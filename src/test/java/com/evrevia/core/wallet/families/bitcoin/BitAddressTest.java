/*
 * Checks how BitAddress parses and formats addresses for several coin types. It covers Bech32
 * segwit strings, CashAddr with and without its prefix, Base58 with one-byte and two-byte version
 * headers, and the Litecoin and Digibyte refusal of addresses starting with 3. Each case either
 * builds an address from a hash or key plus a script type, or parses a string, then compares the
 * script type, address format and hash bytes. Bad strings must raise AddressMalformedException. A
 * last test checks that ForkCompat message signatures differ between Bitcoin and Digibyte and that
 * the key is still recovered under Digibyte.
 */
package com.evrevia.core.wallet.families.bitcoin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.coins.BitcoinCashMain;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.DigibyteMain;
import com.evrevia.core.coins.LitecoinMain;
import com.evrevia.core.coins.families.HorizenFamily;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.math.BigInteger;

import org.bitcoinj.core.AddressFormat;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.script.Script.ScriptType;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class BitAddressTest {
    /**
     * Private key 2 is a small fixed key, so every address derived from it is the same on each
     * run.
     */
    private static final ECKey KEY = ECKey.fromPrivate(BigInteger.valueOf(2));
    /**
     * The P2PKH and P2SH Base58 forms of this hash are the legacy addresses in the CashAddr pairs
     * below.
     */
    private static final String HASH = "76a04053bda0a88bda5177b86a15c3b29f559873";

    /**
     * If parsing succeeds, the test fails with the address as its message; any exception other
     * than AddressMalformedException propagates and also fails it.
     */
    private static void assertMalformed(CoinType type, String address) {
        try {
            BitAddress.from(type, address);
            fail(address);
        } catch (AddressMalformedException expected) {
        }
    }

    /**
     * The hash is compared as lowercase hex, the form Hex.toHexString produces.
     */
    private static void assertAddress(BitAddress address, ScriptType scriptType, AddressFormat format, String hashHex) {
        assertEquals(scriptType, address.getScriptType());
        assertEquals(format, address.getAddressFormat());
        assertEquals(hashHex, Hex.toHexString(address.getValue()));
    }

    @Test
    public void bech32Vectors() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        // Uppercase input is accepted, and toString gives it back in lowercase.
        BitAddress p2wpkh = BitAddress.from(btc, "BC1QW508D6QEJXTDG4Y5R3ZARVARY0C5XW7KV8F3T4");
        assertAddress(p2wpkh, ScriptType.P2WPKH, AddressFormat.BECH32, "751e76e8199196d454941c45d1b3a323f1433bd6");
        assertEquals("bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", p2wpkh.toString());
        // A 32-byte program is read as P2WSH, while the 20-byte one above is read as P2WPKH.
        assertAddress(BitAddress.from(btc, "bc1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3qccfmv3"),
                ScriptType.P2WSH, AddressFormat.BECH32, "1863143c14c5166804bd19203356da136c985678cd4d27a1b8c6329604903262");

        assertMalformed(btc, "tc1qw508d6qejxtdg4y5r3zarvary0c5xw7kg3g4ty");          // other hrp
        assertMalformed(btc, "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t5");          // checksum
        assertMalformed(btc, "BC1QR508D6QEJXTDG4Y5R3ZARVARY0C5XW7KV8F3T4");          // v0 program length
        assertMalformed(btc, "tb1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3q0sL5k7"); // mixed case
        assertMalformed(btc, "bc1pw508d6qejxtdg4y5r3zarvary0c5xw7kw508d6qejxtdg4y5r3zarvary0c5xw7k7grplx"); // v1

        // Encoding the same 20-byte hash for Litecoin gives its own "ltc1q" prefix, and the result
        // parses back to an equal address.
        BitAddress ltc = BitAddress.from(LitecoinMain.get(), p2wpkh.getValue(), ScriptType.P2WPKH);
        assertTrue(ltc.toString().startsWith("ltc1q"));
        assertEquals(ltc, BitAddress.from(LitecoinMain.get(), ltc.toString()));
        // Bitcoin's bc1 string is refused for Litecoin, so each coin accepts only its own prefix.
        assertMalformed(LitecoinMain.get(), p2wpkh.toString());
    }

    @Test
    public void cashAddrVectors() throws Exception {
        BitcoinCashMain bch = BitcoinCashMain.get();
        String[][] pairs = {
                {"bitcoincash:qpm2qsznhks23z7629mms6s4cwef74vcwvy22gdx6a", "1BpEi6DfDAUFd7GtittLSdBeYJvcoaVggu"},
                {"bitcoincash:qr95sy3j9xwd2ap32xkykttr4cvcu7as4y0qverfuy", "1KXrWXciRDZUpQwQmuM1DbwsKDLYAYsVLR"},
                {"bitcoincash:ppm2qsznhks23z7629mms6s4cwef74vcwvn0h829pq", "3CWFddi6m4ndiGyKqzYvsFYagqDLPVMTzC"}};
        // For each pair, both forms decode to the same script type and hash, and re-encoding the
        // hash gives the prefixed CashAddr string, which is Bitcoin Cash's output format.
        for (String[] pair : pairs) {
            BitAddress cash = BitAddress.from(bch, pair[0]);
            BitAddress legacy = BitAddress.from(bch, pair[1]);
            assertEquals(AddressFormat.CASHADDR, cash.getAddressFormat());
            assertEquals(AddressFormat.BASE58, legacy.getAddressFormat());
            assertEquals(legacy.getScriptType(), cash.getScriptType());
            assertArrayEquals(legacy.getValue(), cash.getValue());
            assertEquals(pair[0], BitAddress.from(bch, cash.getValue(), cash.getScriptType()).toString());
        }
        // Uppercase input without the "bitcoincash:" prefix is accepted, and toString adds the
        // prefix in lowercase.
        BitAddress noPrefix = BitAddress.from(bch, "QR6M7J9NJLDWWZLG9V7V53UNLR4JKMX6EYLEP8EKG2");
        assertAddress(noPrefix, ScriptType.P2PKH, AddressFormat.CASHADDR, "f5bf48b397dae70be82b3cca4793f8eb2b6cdac9");
        assertEquals("bitcoincash:qr6m7j9njldwwzlg9v7v53unlr4jkmx6eylep8ekg2", noPrefix.toString());

        assertMalformed(bch, "bchtest:pr6m7j9njldwwzlg9v7v53unlr4jkmx6eyvwc0uz5t"); // other prefix
        assertMalformed(bch, "bitcoincash:qr6m7j9njldwwzlg9v7v53unlr4jkmx6eylep8ekg3"); // checksum
        assertMalformed(bch, "bitcoincash:Qr6m7j9njldwwzlg9v7v53unlr4jkmx6eylep8ekg2"); // mixed case
    }

    @Test
    public void base58RoundTripsWithOneAndTwoByteVersions() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        // Only the script type passed here decides the version byte, which gives the 1… and 3…
        // strings asserted below.
        BitAddress p2pkh = BitAddress.from(btc, Hex.decode(HASH), ScriptType.P2PKH);
        BitAddress p2sh = BitAddress.from(btc, Hex.decode(HASH), ScriptType.P2SH);
        assertEquals("1BpEi6DfDAUFd7GtittLSdBeYJvcoaVggu", p2pkh.toString());
        assertEquals("3CWFddi6m4ndiGyKqzYvsFYagqDLPVMTzC", p2sh.toString());
        for (BitAddress address : new BitAddress[]{p2pkh, p2sh}) {
            BitAddress parsed = BitAddress.from(btc, address.toString());
            assertEquals(address.getScriptType(), parsed.getScriptType());
            assertArrayEquals(address.getValue(), parsed.getValue());
        }
        assertMalformed(btc, "1BpEi6DfDAUFd7GtittLSdBeYJvcoaVggU");              // checksum
        // KEY's Litecoin P2PKH address carries another version byte, so the Bitcoin coin type
        // rejects it.
        assertMalformed(btc, BitAddress.from(LitecoinMain.get(), KEY, ScriptType.P2PKH).toString()); // version

        // This anonymous subclass sets two-byte P2PKH and P2SH headers through an initializer
        // block, and the encoded string then starts with "zn".
        HorizenFamily horizen = new HorizenFamily() {{
            id = "horizen.test";
            addressHeader = 0x2089;
            p2shHeader = 0x2096;
        }};
        BitAddress zn = BitAddress.from(horizen, p2pkh.getValue(), ScriptType.P2PKH);
        assertTrue(zn.toString().startsWith("zn"));
        BitAddress parsed = BitAddress.from(horizen, zn.toString());
        assertEquals(ScriptType.P2PKH, parsed.getScriptType());
        assertArrayEquals(p2pkh.getValue(), parsed.getValue());
        // A string with a two-byte header is refused by a coin that uses one-byte headers.
        assertMalformed(btc, zn.toString());
    }

    @Test
    public void litecoinAndDigibyteRefuseAddressesStartingWith3() throws Exception {
        String p2sh = "3CWFddi6m4ndiGyKqzYvsFYagqDLPVMTzC";
        // Bitcoin itself accepts the 3… address; if it threw here, the test would fail.
        BitAddress.from(BitcoinMain.get(), p2sh);
        for (CoinType type : new CoinType[]{LitecoinMain.get(), DigibyteMain.get()}) {
            try {
                BitAddress.from(type, p2sh);
                fail(type.getName());
            } catch (AddressMalformedException e) {
                // The refusal must say why, by naming the leading 3.
                assertTrue(e.getMessage().contains("starting with 3"));
            }
            // The same hash encoded with the coin's own P2SH header parses back as P2SH, so only
            // the Bitcoin-style header is refused.
            BitAddress ownP2sh = BitAddress.from(type, BitAddress.from(BitcoinMain.get(), p2sh).getValue(), ScriptType.P2SH);
            assertEquals(ScriptType.P2SH, BitAddress.from(type, ownP2sh.toString()).getScriptType());
        }
        // KEY's Litecoin P2SH address starts with "M".
        assertTrue(BitAddress.from(LitecoinMain.get(), KEY, ScriptType.P2SH).toString().startsWith("M"));
    }

    @Test
    public void signedMessagesUseTheCoinsHeader() throws Exception {
        String bitcoin = ForkCompat.signMessage(KEY, BitcoinMain.get(), "evrevia", null);
        // For Bitcoin, the ForkCompat signature equals bitcoinj's own signMessage output.
        assertEquals(KEY.signMessage("evrevia"), bitcoin);
        String digibyte = ForkCompat.signMessage(KEY, DigibyteMain.get(), "evrevia", null);
        assertNotEquals(bitcoin, digibyte);
        // The Digibyte signature differs from Bitcoin's, but Digibyte still recovers KEY's public
        // key from it.
        assertArrayEquals(KEY.getPubKey(), ForkCompat.signedMessageToKey(DigibyteMain.get(), "evrevia", digibyte).getPubKey());
        assertNotEquals(KEY, ForkCompat.signedMessageToKey(BitcoinMain.get(), "evrevia", digibyte));
    }
}
