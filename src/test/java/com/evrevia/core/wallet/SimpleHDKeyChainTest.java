package com.evrevia.core.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.protos.Protos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.params.TestNet3Params;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.wallet.KeyChain.KeyPurpose;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/**
 * The chain logic does not depend on the coin: the published vectors are Bitcoin addresses made
 * with bitcoinj's parameters from the chain's keys; the coin type only rides along.
 */
public class SimpleHDKeyChainTest {
    private static final CoinType TYPE = EthereumMain.get();
    private static final DeterministicHierarchy ABANDON_ABOUT;

    static {
        List<String> words = new ArrayList<>(Collections.nCopies(11, "abandon"));
        words.add("about");
        ABANDON_ABOUT = new DeterministicHierarchy(HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(words, "")));
    }

    private static DeterministicKey account(String path) {
        return ABANDON_ABOUT.get(HDUtils.parsePath(path), false, true);
    }

    private static byte[] p2shP2wpkhHash(DeterministicKey key) {
        return ScriptBuilder.createP2SHOutputScript(ScriptBuilder.createP2WPKHOutputScript(key)).getPubKeyHash();
    }

    /** BIP44, BIP84 and BIP49 (its own testnet vector) first receive addresses of "abandon ... about". */
    @Test
    public void publishedFirstAddresses() {
        SimpleHDKeyChain bip44 = HDKeyChainFactory.makeChain(TYPE, KeyScheme.DEFAULT, account("M/44H/0H/0H"), null, null);
        DeterministicKey key = bip44.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS);
        assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", LegacyAddress.fromKey(MainNetParams.get(), key).toString());
        assertEquals(HDUtils.parsePath("M/44H/0H/0H/1/0"), bip44.getCurrentUnusedKey(KeyPurpose.CHANGE).getPath());

        SimpleHDKeyChain bip84 = HDKeyChainFactory.makeChain(TYPE, KeyScheme.SEGWIT_NATIVE, account("M/84H/0H/0H"), null, null);
        key = bip84.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS);
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", SegwitAddress.fromKey(MainNetParams.get(), key).toBech32());

        SimpleHDKeyChain bip49 = HDKeyChainFactory.makeChain(TYPE, KeyScheme.SEGWIT_COMPAT, account("M/49H/1H/0H"), null, null);
        key = bip49.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS);
        byte[] scriptHash = p2shP2wpkhHash(key);
        assertEquals("2Mww8dCYPUpKHofjgcXcBCEGmniw9CoaiD2", LegacyAddress.fromScriptHash(TestNet3Params.get(), scriptHash).toString());
        assertNotNull(bip49.findRedeemDataFromScriptHash(scriptHash));
        // a payment to the script marks its key as used: the receive key moves on
        assertTrue(bip49.markPubHashAsUsed(scriptHash));
        assertEquals(1, bip49.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS).getChildNumber().num());
    }

    @Test
    public void issuingKeysMovesTheLookAhead() {
        SimpleHDKeyChain chain = new SimpleHDKeyChain(TYPE, KeyScheme.DEFAULT, account("M/44H/0H/0H"));
        assertEquals(2 * SimpleHDKeyChain.DEFAULT_LOOKAHEAD_SIZE, chain.getLeafKeys().size());

        DeterministicKey first = chain.getKey(KeyPurpose.RECEIVE_FUNDS);
        assertEquals(0, first.getChildNumber().num());
        assertEquals(1, chain.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS).getChildNumber().num());
        assertEquals(2 * SimpleHDKeyChain.DEFAULT_LOOKAHEAD_SIZE + 1, chain.getLeafKeys().size());

        // a payment seen on the last look-ahead key issues every key up to it
        DeterministicKey last = account("M/44H/0H/0H/0/20");
        assertTrue(chain.markPubHashAsUsed(last.getPubKeyHash()));
        assertEquals(21, chain.getIssuedReceiveKeys().size());
        assertEquals(21, chain.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS).getChildNumber().num());
        assertEquals(21 + 2 * SimpleHDKeyChain.DEFAULT_LOOKAHEAD_SIZE, chain.getLeafKeys().size());
        assertNotNull(chain.findKeyFromPubKey(account("M/44H/0H/0H/0/40").getPubKey()));
        assertFalse(chain.markPubHashAsUsed(account("M/44H/0H/1H/0/0").getPubKeyHash()));
    }

    @Test
    public void chainSurvivesEncryptionAndProtobuf() throws UnreadableWalletException {
        KeyCrypterScrypt crypter = new KeyCrypterScrypt(1024);
        KeyParameter aesKey = crypter.deriveKey("password");
        Sha256Hash hash = Sha256Hash.of("tx".getBytes());
        for (KeyScheme scheme : new KeyScheme[]{KeyScheme.DEFAULT, KeyScheme.SEGWIT_COMPAT}) {
            SimpleHDKeyChain plain = HDKeyChainFactory.makeChain(TYPE, scheme, account("M/" + scheme.bip43Index + "H/0H/0H"), null, null);
            DeterministicKey issued = plain.getKey(KeyPurpose.RECEIVE_FUNDS);
            plain.getKey(KeyPurpose.CHANGE);

            SimpleHDKeyChain plainLoaded = HDKeyChainFactory.fromProtobuf(TYPE, plain.toProtobuf(), null);
            assertEquals(issued.sign(hash), plainLoaded.findKeyFromPubHash(issued.getPubKeyHash()).sign(hash));

            SimpleHDKeyChain encrypted = plain.toEncrypted(crypter, aesKey);
            assertTrue(encrypted.isEncrypted());
            Protos.KeyChain proto = encrypted.toProtobuf();
            assertEquals(scheme.bip43Index, proto.getScheme().getNumber());

            SimpleHDKeyChain loaded = HDKeyChainFactory.fromProtobuf(TYPE, proto, crypter);
            assertTrue(loaded.isEncrypted());
            assertEquals(plain.getLeafKeys().size(), loaded.getLeafKeys().size());
            assertArrayEquals(plain.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS).getPubKey(),
                    loaded.getCurrentUnusedKey(KeyPurpose.RECEIVE_FUNDS).getPubKey());
            assertArrayEquals(plain.getCurrentUnusedKey(KeyPurpose.CHANGE).getPubKey(),
                    loaded.getCurrentUnusedKey(KeyPurpose.CHANGE).getPubKey());
            if (scheme == KeyScheme.SEGWIT_COMPAT) {
                assertNotNull(loaded.findRedeemDataFromScriptHash(p2shP2wpkhHash(issued)));
            }

            SimpleHDKeyChain decrypted = loaded.toDecrypted(aesKey);
            assertFalse(decrypted.isEncrypted());
            DeterministicKey signer = decrypted.findKeyFromPubHash(issued.getPubKeyHash());
            assertEquals(issued.sign(hash), signer.sign(hash));
            try {
                loaded.toDecrypted(crypter.deriveKey("wrong"));
                fail();
            } catch (KeyCrypterException expected) {
            }
        }
    }
}
