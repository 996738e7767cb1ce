/*
 * Checks that an Ed25519-family account key (AccountEd25519FamilyKey) keeps its public key and
 * signing key through encryption, protobuf storage and decryption. Each run uses both the plain
 * and the Keccak-variant curve. A root key is derived at M/44H/43H/0H, and the account key is
 * expected two hardened zero steps below it. Encrypted keys must reach protobuf without secret
 * bytes and must need the crypter to be read back.
 */
package com.evrevia.core.wallet.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.protos.Protos;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class AccountEd25519FamilyKeyTest {
    private static final byte[] MESSAGE = "message".getBytes();

    /**
     * A master key from a fixed 64-byte seed, followed by the three hardened steps of the root
     * path.
     */
    private static HDKeyEd25519 root(Curve curve) {
        HDKeyEd25519 key = HDKeyEd25519.createMasterKey(curve, new byte[64]);
        for (ChildNumber n : HDUtils.parsePath("M/44H/43H/0H")) {
            key = key.deriveChildKey(n);
        }
        return key;
    }

    @Test
    public void survivesEncryptionAndProtobuf() throws UnreadableWalletException {
        for (Curve curve : new Curve[]{Curve.ED25519, Curve.ED25519_KECCAK}) {
            HDKeyEd25519 root = root(curve);
            AccountEd25519FamilyKey plain = new AccountEd25519FamilyKey(root, null, null);
            // The account key sits at child 0H and then 0H below the root, and the wrapper must
            // expose that key's public key.
            HDKeyEd25519 account = root.deriveChildKey(new ChildNumber(0, true)).deriveChildKey(new ChildNumber(0, true));
            assertArrayEquals(account.getPubKey(), plain.getPublicKey());
            assertEquals(HDUtils.parsePath("M/44H/43H/0H"), plain.getRootKeyPath());

            // A cost of 1024 keeps scrypt derivation quick in tests.
            KeyCrypterScrypt crypter = new KeyCrypterScrypt(1024);
            KeyParameter aesKey = crypter.deriveKey("password");
            AccountEd25519FamilyKey encrypted = new AccountEd25519FamilyKey(root, crypter, aesKey);
            assertTrue(encrypted.isEncrypted());
            assertTrue(encrypted.hasPrivKey());

            Protos.KeyChain proto = encrypted.toProtobuf();
            // No stored key may carry plain secret bytes once encryption is on.
            for (Protos.Key key : proto.getKeyList()) {
                assertFalse(key.hasSecretBytes());
            }
            AccountEd25519FamilyKey loaded = AccountEd25519FamilyKey.fromProtobuf(proto, crypter);
            assertArrayEquals(plain.getPublicKey(), loaded.getPublicKey());
            assertEquals(curve, loaded.getAccountKey().getCurve());

            AccountEd25519FamilyKey decrypted = loaded.toDecrypted(aesKey);
            assertFalse(decrypted.isEncrypted());
            // Ed25519 signatures are deterministic, so the same key and message give equal
            // signatures. The decrypted key must sign like the plain one, and the still-encrypted
            // key must do the same when handed the AES key.
            assertEquals(plain.getAccountKey().sign(MESSAGE), decrypted.getAccountKey().sign(MESSAGE));
            assertEquals(plain.getAccountKey().sign(MESSAGE), loaded.getAccountKey().sign(MESSAGE, aesKey));
            try {
                // A key derived from the wrong password has to fail decryption with
                // KeyCrypterException instead of producing a different key.
                loaded.toDecrypted(crypter.deriveKey("wrong"));
                fail();
            } catch (KeyCrypterException expected) {
            }
        }
    }

    @Test(expected = UnreadableWalletException.class)
    public void encryptedKeysNeedTheCrypter() throws UnreadableWalletException {
        KeyCrypterScrypt crypter = new KeyCrypterScrypt(1024);
        AccountEd25519FamilyKey encrypted = new AccountEd25519FamilyKey(root(Curve.ED25519), crypter, crypter.deriveKey("pw"));
        // With no crypter the encrypted secret can't be read back, so loading fails with
        // UnreadableWalletException.
        AccountEd25519FamilyKey.fromProtobuf(encrypted.toProtobuf(), null);
    }
}
