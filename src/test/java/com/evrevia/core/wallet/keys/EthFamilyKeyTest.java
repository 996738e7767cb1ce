/*
 * Checks EthFamilyKey, the secp256k1 account key used for Ethereum, on BIP-32 keys derived from
 * the standard twelve-word test phrase. One test compares the first derived address with the
 * published one and checks that the account id follows the root public key. The other stores an
 * encrypted key in protobuf, reloads it with the crypter, and checks that decryption restores the
 * same signing and private key and that a wrong password fails.
 */
package com.evrevia.core.wallet.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.util.KeyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class EthFamilyKeyTest {

    /**
     * Eleven "abandon" words plus "about" form the standard test phrase, seeded with an empty
     * passphrase. The call with false and true resolves the path as absolute and creates missing
     * nodes.
     */
    private static DeterministicKey root(String path) {
        List<String> words = new ArrayList<>(Collections.nCopies(11, "abandon"));
        words.add("about");
        DeterministicKey master = HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(words, ""));
        return new DeterministicHierarchy(master).get(HDUtils.parsePath(path), false, true);
    }

    private static String ethAddress(EthFamilyKey keys) {
        // Decompressing gives 65 bytes. Dropping the leading format byte leaves the 64 bytes whose
        // hash yields the 20-byte address.
        byte[] pub = keys.getAccountKey().decompress().getPubKey();
        return "0x" + Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length)));
    }

    /** The published first Ethereum address of "abandon ... about" (m/44'/60'/0'/0/0). */
    @Test
    public void firstAddressAndAccountId() {
        EthFamilyKey keys = new EthFamilyKey(root("M/44H/60H/0H"), null, null);
        assertEquals("0x9858effd232b4033e47d90003d41ec34ecaeda94", ethAddress(keys));
        assertEquals(HDUtils.parsePath("M/44H/60H/0H"), keys.getRootKeyPath());
        // The account private key is the raw 32-byte secp256k1 scalar.
        assertEquals(32, keys.getAccountPrivateKey().length);

        String id = KeyUtils.getPublicKeyId(EthereumMain.get(), keys.getRootKey().getPubKey());
        // The id depends only on the root public key: the same path gives the same id and another
        // account, 1H, a different one.
        assertTrue(id.length() >= 8);
        assertEquals(id, KeyUtils.getPublicKeyId(EthereumMain.get(), root("M/44H/60H/0H").getPubKey()));
        assertNotEquals(id, KeyUtils.getPublicKeyId(EthereumMain.get(), root("M/44H/60H/1H").getPubKey()));
    }

    @Test
    public void survivesEncryptionAndProtobuf() throws UnreadableWalletException {
        KeyCrypterScrypt crypter = new KeyCrypterScrypt(1024);
        KeyParameter aesKey = crypter.deriveKey("password");
        EthFamilyKey plain = new EthFamilyKey(root("M/44H/60H/0H"), null, null);
        EthFamilyKey encrypted = new EthFamilyKey(root("M/44H/60H/0H"), crypter, aesKey);
        assertTrue(encrypted.isEncrypted());
        assertTrue(encrypted.hasPrivKey());
        // The encrypted key's protobuf must not carry its secret in plain form.
        assertFalse(encrypted.toProtobuf().getKey(0).hasSecretBytes());

        EthFamilyKey loaded = new EthFamilyKey(encrypted.toProtobuf(), crypter);
        assertArrayEquals(plain.getPublicKey(), loaded.getPublicKey());
        EthFamilyKey decrypted = loaded.toDecrypted(aesKey);
        Sha256Hash hash = Sha256Hash.of("tx".getBytes());
        // bitcoinj signs with a deterministic nonce, so the same key and hash give equal ECDSA
        // signatures, which proves the decrypted key is the original.
        assertEquals(plain.getAccountKey().sign(hash), decrypted.getAccountKey().sign(hash));
        assertArrayEquals(plain.getAccountPrivateKey(), decrypted.getAccountPrivateKey());
        try {
            loaded.toDecrypted(crypter.deriveKey("wrong"));
            fail();
        } catch (KeyCrypterException expected) {
        }
    }
}
