/*
 * Holds an Ed25519 key pair that can sign, verify, and move between plain and encrypted forms
 * through a bitcoinj KeyCrypter. Instances are immutable apart from the creation time. toEncrypted
 * and toDecrypted build new keys and copy that time across, and the constructor accepts a crypter
 * and encrypted data only as a pair. Signing needs the plain seed, so an encrypted key signs
 * through a short-lived decrypted copy. Decryption is checked by deriving the public key again and
 * comparing it with the stored one.
 */
package com.evrevia.core.crypto.ed25519;

import com.evrevia.core.Preconditions;
import com.evrevia.core.crypto.Curve;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.EncryptableItem;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.wallet.Protos;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * An Ed25519 key pair on one of the Ed25519 curves: the 32-byte private seed (plain, encrypted with
 * a {@link KeyCrypter}, or absent for a public-only key) and the 32-byte public key.
 */
public class KeyEd25519 implements EncryptableItem {
    protected final Curve mCurve;
    @Nullable protected final byte[] mPriv;
    protected final byte[] mPub;
    @Nullable protected final KeyCrypter mKeyCrypter;
    @Nullable protected final EncryptedData mEncryptedPriv;
    /**
     * The constructor does not set this, so it starts at zero; toEncrypted and toDecrypted copy it
     * across by hand after construction.
     */
    protected long mCreationTimeSeconds;

    protected KeyEd25519(Curve curve, @Nullable byte[] priv, byte[] pub,
                         @Nullable KeyCrypter keyCrypter, @Nullable EncryptedData encryptedPriv) {
        // ED25519 and ED25519_KECCAK are the only curves accepted, and the curve is then passed to
        // every Ed25519Utils call, so it decides how keys derive, sign and verify.
        Preconditions.checkArgument(curve == Curve.ED25519 || curve == Curve.ED25519_KECCAK,
                "Not an Ed25519 curve: " + curve);
        Preconditions.checkArgument(pub.length == Ed25519Utils.KEY_LENGTH, "An Ed25519 public key has 32 bytes");
        Preconditions.checkArgument((keyCrypter == null) == (encryptedPriv == null),
                "An encrypted key needs both its crypter and its encrypted data");
        mCurve = curve;
        // Arrays are cloned in here and cloned again in the getters, so no caller can change the
        // key's bytes after construction.
        mPriv = priv == null ? null : priv.clone();
        mPub = pub.clone();
        mKeyCrypter = keyCrypter;
        mEncryptedPriv = encryptedPriv;
    }

    public static KeyEd25519 fromPrivate(Curve curve, byte[] privKeyBytes) {
        // The public key is derived from the seed here rather than taken from the caller, so the
        // stored pair matches.
        return new KeyEd25519(curve, privKeyBytes, Ed25519Utils.getPublicKey(curve, privKeyBytes), null, null);
    }

    public static KeyEd25519 fromPublicOnly(Curve curve, byte[] pubKeyBytes) {
        return new KeyEd25519(curve, null, pubKeyBytes, null, null);
    }

    public Curve getCurve() {
        return mCurve;
    }

    public byte[] getPubKey() {
        return mPub.clone();
    }

    /** @throws ECKey.MissingPrivateKeyException for a public-only or an encrypted key */
    public byte[] getPrivKeyBytes() {
        if (mPriv == null) throw new ECKey.MissingPrivateKeyException();
        return mPriv.clone();
    }

    /** Whether the plain private key is at hand (false for an encrypted key). */
    public boolean hasPrivKey() {
        return mPriv != null;
    }

    public Ed25519Signature sign(byte[] message) {
        // This throws through getPrivKeyBytes for a public-only or an encrypted key, so encrypted
        // keys must use the two-argument overload.
        return Ed25519Utils.sign(mCurve, getPrivKeyBytes(), mPub, message);
    }

    /** Signs, decrypting the key first with aesKey if it is encrypted. */
    public Ed25519Signature sign(byte[] message, @Nullable KeyParameter aesKey) {
        // For an unencrypted key, aesKey is ignored even when one is given.
        if (!isEncrypted()) return sign(message);
        if (aesKey == null) throw new KeyCrypterException("This key is encrypted but no decryption key was given");
        // The decrypted copy is used for this one signature; this key itself stays encrypted.
        return toDecrypted(aesKey).sign(message);
    }

    public boolean verify(byte[] message, byte[] signature) {
        return Ed25519Utils.verify(mCurve, mPub, message, signature);
    }

    public KeyEd25519 toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        // Before the new key is built, encryptPriv refuses an already encrypted key and
        // getPrivKeyBytes refuses a public-only one. The new key keeps no plain seed, only the
        // encrypted data.
        KeyEd25519 key = new KeyEd25519(mCurve, null, mPub, keyCrypter, encryptPriv(keyCrypter, aesKey));
        key.mCreationTimeSeconds = mCreationTimeSeconds;
        return key;
    }

    /** @throws KeyCrypterException if the key is not encrypted or aesKey is not the key it was encrypted with */
    public KeyEd25519 toDecrypted(KeyParameter aesKey) {
        KeyEd25519 key = new KeyEd25519(mCurve, decryptPriv(aesKey), mPub, null, null);
        key.mCreationTimeSeconds = mCreationTimeSeconds;
        return key;
    }

    protected EncryptedData encryptPriv(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkNotNull(keyCrypter);
        Preconditions.checkState(!isEncrypted(), "The key is already encrypted");
        return keyCrypter.encrypt(getPrivKeyBytes(), aesKey);
    }

    protected byte[] decryptPriv(KeyParameter aesKey) {
        if (!isEncrypted()) throw new KeyCrypterException("The key is not encrypted");
        byte[] priv = mKeyCrypter.decrypt(mEncryptedPriv, aesKey);
        // A wrong AES key that decrypts without error is caught here when the result is not
        // KEY_LENGTH bytes or does not derive the stored public key.
        if (priv.length != Ed25519Utils.KEY_LENGTH || !Arrays.equals(Ed25519Utils.getPublicKey(mCurve, priv), mPub)) {
            throw new KeyCrypterException.PublicPrivateMismatch("Provided AES key is wrong");
        }
        return priv;
    }

    @Nullable
    public KeyCrypter getKeyCrypter() {
        return mKeyCrypter;
    }

    @Override
    public boolean isEncrypted() {
        return mEncryptedPriv != null;
    }

    @Override
    @Nullable
    public byte[] getSecretBytes() {
        return mPriv == null ? null : mPriv.clone();
    }

    @Override
    @Nullable
    public EncryptedData getEncryptedData() {
        return mEncryptedPriv;
    }

    @Override
    public Protos.Wallet.EncryptionType getEncryptionType() {
        // Without a crypter, the key reports UNENCRYPTED.
        return mKeyCrypter != null ? mKeyCrypter.getUnderstoodEncryptionType() : Protos.Wallet.EncryptionType.UNENCRYPTED;
    }

    @Override
    public long getCreationTimeSeconds() {
        return mCreationTimeSeconds;
    }

    public void setCreationTimeSeconds(long creationTimeSeconds) {
        // Zero, the default, is accepted; only negative values are refused.
        Preconditions.checkArgument(creationTimeSeconds >= 0, "Negative creation time");
        mCreationTimeSeconds = creationTimeSeconds;
    }
}
