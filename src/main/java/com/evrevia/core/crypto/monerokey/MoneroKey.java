package com.evrevia.core.crypto.monerokey;

import com.evrevia.core.wallet.families.cryptonote.Crypto;
import com.evrevia.core.wallet.families.cryptonote.SecretKey;
import com.google.common.base.Objects;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.EncryptableItem;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.HDDerivationException;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.wallet.Protos;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.util.Arrays.copyOf;

/**
 * Holds a key pair, a public key alone, or a public key with an encrypted private key. Keys built
 * by fromEncrypted keep priv null, so plain and encrypted private bytes are never held together
 * there.
 */
public class MoneroKey implements EncryptableItem {
    private static final Logger log = LoggerFactory.getLogger(MoneroKey.class);

    protected SecretKey priv;
    protected SecretKey pub;

    protected long creationTimeSeconds;

    protected KeyCrypter keyCrypter;

    protected EncryptedData encryptedPrivateKey;

    public MoneroKey(byte[] priv) {
        // The public key is derived from the private bytes, so this constructor always yields a
        // matching pair; null fails in checkNotNull before derivation.
        this(checkNotNull(priv),
                Crypto.getPublicKey(priv));
    }

    public MoneroKey(@Nullable byte[] priv, byte[] pub) {
        // A null private key gives a public-only key
        if (priv != null) {
            assertNonZero(priv, "Private key cannot be value zero");
            assertNonOne(priv, "Private key cannot be value one");
            // Copies the input so later changes to the caller's array leave the key unchanged.
            this.priv = new SecretKey(copyOf(priv, priv.length));
        }
        this.pub = new SecretKey(copyOf(pub, pub.length));
    }

    /**
     * An empty array has no nonzero byte, so it throws too.
     */
    static void assertNonZero(byte[] value, String errorMessage) {
        for (byte b : value) {
            if (b != 0) {
                return;
            }
        }
        throw new HDDerivationException(errorMessage);
    }

    // Not implemented yet: accepts any value
    private static void assertNonOne(byte[] value, String errorMessage) {
    }

    /**
     * Returns true if this key doesn't have unencrypted private key bytes.
     */
    public boolean isPubKeyOnly() {
        return priv == null;
    }

    /**
     * Returns true if this key has unencrypted private key bytes.
     */
    public boolean hasPrivKey() {
        return priv != null;
    }

    /**
     * The key bytes, usually the public key byte array.
     */
    public byte[] getPubKey() {
        // Returns a copy so callers can't change the stored public key.
        return copyOf(pub.get(), pub.get().length);
    }

    /**
     * Returns a new key holding the given encrypted private key and public key.
     */
    public static MoneroKey fromEncrypted(EncryptedData encryptedPrivateKey, KeyCrypter crypter, byte[] pubKey) {
        // Null private bytes make this key public-only; the secret exists only in the encrypted
        // data.
        MoneroKey key = new MoneroKey(null, pubKey);
        key.encryptedPrivateKey = checkNotNull(encryptedPrivateKey);
        key.keyCrypter = checkNotNull(crypter);
        return key;
    }

    public static MoneroKey fromPublicOnly(byte[] pub) {
        return new MoneroKey(null, pub);
    }

    public static MoneroKey fromPrivate(byte[] privKeyBytes) {
        return new MoneroKey(privKeyBytes);
    }

    @Override
    public boolean isEncrypted() {
        // An empty ciphertext counts as not encrypted, even with a crypter set.
        return keyCrypter != null && encryptedPrivateKey != null &&
                encryptedPrivateKey.encryptedBytes.length > 0;
    }

    @Override
    @Nullable
    public byte[] getSecretBytes() {
        // Encrypted and public-only keys give null here instead of throwing.
        if (hasPrivKey()) {
            return getPrivKeyBytes();
        } else {
            return null;
        }
    }

    /**
     * Returns a copy of the private key bytes.
     *
     * @throws org.bitcoinj.core.ECKey.MissingPrivateKeyException is thrown if this is a "watching key"
     */
    public byte[] getPrivKeyBytes() {
        // May be null if this is a public-only key.
        if (priv == null) {
            throw new ECKey.MissingPrivateKeyException();
        }
        return copyOf(priv.get(), priv.get().length);
    }

    @Override
    @Nullable
    public EncryptedData getEncryptedData() {
        return encryptedPrivateKey;
    }

    @Nullable
    @Override
    public Protos.Wallet.EncryptionType getEncryptionType() {
        // With no crypter this reports UNENCRYPTED, not null.
        return keyCrypter != null ? keyCrypter.getUnderstoodEncryptionType() : Protos.Wallet.EncryptionType.UNENCRYPTED;
    }

    @Override
    public long getCreationTimeSeconds() {
        return creationTimeSeconds;
    }

    /**
     * Set the creation time of this key. Zero is a synonym for "don't know".
     */
    public void setCreationTimeSeconds(long newCreationTimeSeconds) {
        if (newCreationTimeSeconds < 0)
            throw new IllegalArgumentException("Cannot set creation time to negative value: " + newCreationTimeSeconds);
        creationTimeSeconds = newCreationTimeSeconds;
    }

    /**
     * Create an encrypted MoneroKey with the keyCrypter and the AES key supplied.
     */
    public MoneroKey encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) throws KeyCrypterException {
        checkNotNull(keyCrypter);
        // Throws MissingPrivateKeyException for a public-only or already encrypted key, since
        // neither holds plain private bytes.
        byte[] privKeyBytes = getPrivKeyBytes();
        EncryptedData encryptedPrivateKey = keyCrypter.encrypt(privKeyBytes, aesKey);
        MoneroKey result = MoneroKey.fromEncrypted(encryptedPrivateKey, keyCrypter, this.getPubKey());
        // fromEncrypted leaves the creation time at zero, so it is carried over here.
        result.setCreationTimeSeconds(creationTimeSeconds);
        return result;
    }

    /**
     * Create a decrypted private key with the keyCrypter and AES key supplied. Note that if the aesKey is wrong, this
     * has some chance of throwing KeyCrypterException due to the corrupted padding that will result, but it can also
     * just yield a garbage key.
     *
     * @param keyCrypter The keyCrypter that specifies exactly how the decrypted bytes are created.
     * @param aesKey     The KeyParameter with the AES encryption key (usually constructed with keyCrypter#deriveKey and cached).
     */
    public MoneroKey decrypt(KeyCrypter keyCrypter, KeyParameter aesKey) throws KeyCrypterException {
        checkNotNull(keyCrypter);
        // Check that the keyCrypter matches the one used to encrypt the keys, if set.
        if (this.keyCrypter != null && !this.keyCrypter.equals(keyCrypter))
            throw new KeyCrypterException("The keyCrypter being used to decrypt the key is different to the one that was used to encrypt it");
        checkState(encryptedPrivateKey != null, "This key is not encrypted");
        byte[] unencryptedPrivateKey = keyCrypter.decrypt(encryptedPrivateKey, aesKey);
        // Decryption with a wrong AES key can still succeed with garbage, so the derived public
        // key is compared with the stored one. An all-zero result throws HDDerivationException
        // from the constructor instead.
        MoneroKey key = new MoneroKey(unencryptedPrivateKey);
        if (!Arrays.equals(key.getPubKey(), getPubKey()))
            throw new KeyCrypterException("Provided AES key is wrong");
        key.setCreationTimeSeconds(creationTimeSeconds);
        return key;
    }

    /**
     * Create a decrypted private key with AES key. Note that if the AES key is wrong, this
     * has some chance of throwing KeyCrypterException due to the corrupted padding that will result, but it can also
     * just yield a garbage key.
     *
     * @param aesKey     The KeyParameter with the AES encryption key (usually constructed with keyCrypter#deriveKey and cached.
     */
    public MoneroKey decrypt(KeyParameter aesKey) throws KeyCrypterException {
        // Reuses the crypter stored when this key was encrypted.
        if (keyCrypter == null) {
            throw new KeyCrypterException("No key crypter available");
        }
        return decrypt(keyCrypter, aesKey);
    }

    /**
     * Utility for safely decrypting a key if needed
     */
    public MoneroKey maybeDecrypt(@Nullable KeyParameter aesKey) throws KeyCrypterException {
        // Returns this same key when it isn't encrypted or no AES key is given.
        return isEncrypted() && aesKey != null ? decrypt(aesKey) : this;
    }

    /**
     * <p>Check that it is possible to decrypt the key with the keyCrypter and that the original key is returned.</p>
     *
     * <p>Because it is a critical failure if the private keys cannot be decrypted successfully (resulting in loss of all
     * funds controlled by the private key) you can use this method to check when you *encrypt* a wallet that
     * it can definitely be decrypted successfully.</p>
     *
     * @return true if the encrypted key can be decrypted back to the original key successfully.
     */
    public static boolean encryptionIsReversible(MoneroKey originalKey, MoneroKey encryptedKey, KeyCrypter keyCrypter, KeyParameter aesKey) {

        try {
            // Decrypts with the given crypter and compares plain private bytes, so originalKey
            // must still hold its unencrypted private key.
            MoneroKey rebornUnencryptedKey = encryptedKey.decrypt(keyCrypter, aesKey);
            byte[] originalPrivateKeyBytes = originalKey.getPrivKeyBytes();
            byte[] rebornKeyBytes = rebornUnencryptedKey.getPrivKeyBytes();
            if (!java.util.Arrays.equals(originalPrivateKeyBytes, rebornKeyBytes)) {
                log.error("The check that encryption could be reversed failed for {}", originalKey);
                return false;
            }
            return true;
        } catch (KeyCrypterException kce) {
            // A crypter failure, including the wrong-key check in decrypt, is reported as false.
            log.error(kce.getMessage());
            return false;
        }
    }

    /**
     * The KeyCrypter that was used to encrypt this key. Can be null if the key is not encrypted.
     */
    @Nullable
    public KeyCrypter getKeyCrypter() {
        return keyCrypter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof MoneroKey)) return false;

        MoneroKey other = (MoneroKey) o;

        // Compares private bytes null-safely, so two public-only keys with equal other fields are
        // equal.
        if (!Arrays.equals(priv == null ? null : priv.get(), other.priv == null ? null : other.priv.get())) return false;
        if (!Arrays.equals(pub.get(), other.pub.get())) return false;
        if (!Objects.equal(creationTimeSeconds, other.creationTimeSeconds)) return false;
        if (!Objects.equal(keyCrypter, other.keyCrypter)) return false;
        if (!Objects.equal(encryptedPrivateKey, other.encryptedPrivateKey)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the public key; equals also compares it, so equal keys hash equal.
        return Arrays.hashCode(pub.get());
    }

    public SecretKey getPrivateSecretKey() {
        // Returns the stored object, not a copy, unlike getPrivKeyBytes; null for public-only and
        // encrypted keys.
        return priv;
    }

    public SecretKey getPublicSecretKey() {
        return pub;
    }
}
