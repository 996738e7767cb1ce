/*
 * Derives and stores SLIP-0010 Ed25519 HD keys for both Ed25519 variants. A master key comes from
 * HMAC-SHA512 of the seed under a fixed key, and each hardened child from HMAC-SHA512 of 0x00, the
 * private key and the index under the parent's chain code; each HMAC's left 32 bytes become the
 * private key and the right 32 the chain code. withCurve, toEncrypted and toDecrypted make
 * parentless copies of the same node, while toProtobuf and fromProtobuf map the key, its path and
 * its plain or encrypted secret to the wallet schema and back, checking the public key on load.
 */
package com.evrevia.core.crypto.ed25519;

import com.evrevia.core.Preconditions;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.hdkeys.HDKey;
import com.evrevia.core.protos.Protos;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A SLIP-0010 Ed25519 HD key: a {@link KeyEd25519} with its chain code and path. Ed25519 derives
 * hardened children only, from the private key. The derivation does not depend on the Ed25519 curve
 * variant, which only sets the public key and the signatures.
 */
public class HDKeyEd25519 extends KeyEd25519 implements HDKey<HDKeyEd25519> {
    /**
     * The SLIP-0010 HMAC key for Ed25519 master keys.
     */
    private static final byte[] SEED_HMAC_KEY = "ed25519 seed".getBytes(StandardCharsets.US_ASCII);

    /**
     * 32 bytes, checked by the constructor; it is the HMAC key for deriving children.
     */
    private final byte[] mChainCode;
    private final ImmutableList<ChildNumber> mPath;
    /**
     * Set only by deriveChildKey; masters and the copies made by withCurve, toEncrypted,
     * toDecrypted and fromProtobuf have none.
     */
    @Nullable private final HDKeyEd25519 mParent;

    private HDKeyEd25519(Curve curve, @Nullable byte[] priv, byte[] pub,
                         @Nullable KeyCrypter keyCrypter, @Nullable EncryptedData encryptedPriv,
                         byte[] chainCode, ImmutableList<ChildNumber> path, @Nullable HDKeyEd25519 parent) {
        super(curve, priv, pub, keyCrypter, encryptedPriv);
        Preconditions.checkArgument(chainCode.length == 32, "A chain code has 32 bytes");
        mChainCode = chainCode.clone();
        mPath = path;
        mParent = parent;
    }

    private static HDKeyEd25519 fromHmac(Curve curve, byte[] hmac, ImmutableList<ChildNumber> path,
                                         @Nullable HDKeyEd25519 parent) {
        // The left half of the HMAC is the private key and the right half the chain code; the
        // public key is computed from the private key on the given curve.
        byte[] priv = Arrays.copyOfRange(hmac, 0, 32);
        return new HDKeyEd25519(curve, priv, Ed25519Utils.getPublicKey(curve, priv), null, null,
                Arrays.copyOfRange(hmac, 32, 64), path, parent);
    }

    /** The SLIP-0010 master key of a (BIP39) seed. */
    public static HDKeyEd25519 createMasterKey(Curve curve, byte[] seed) {
        // The master has an empty path and no parent.
        return fromHmac(curve, HDUtils.hmacSha512(SEED_HMAC_KEY, seed), ImmutableList.<ChildNumber>of(), null);
    }

    /** @throws IllegalArgumentException for a non-hardened child; IllegalStateException without the private key */
    @Override
    public HDKeyEd25519 deriveChildKey(ChildNumber childNumber) {
        // SLIP-0010 defines only hardened derivation for Ed25519.
        Preconditions.checkArgument(childNumber.isHardened(), "Ed25519 keys derive hardened children only");
        // An encrypted or public-only key cannot derive; a decrypted copy from toDecrypted can.
        Preconditions.checkState(hasPrivKey(), "Deriving a child needs the plain private key");
        // 37 bytes: 0x00, the 32-byte private key and the index big-endian with its hardened bit,
        // so 44' goes in as 0x8000002C.
        byte[] data = ByteBuffer.allocate(37).put((byte) 0).put(mPriv).putInt(childNumber.i()).array();
        return fromHmac(mCurve, HDUtils.hmacSha512(mChainCode, data), HDUtils.append(mPath, childNumber), this);
    }

    /** The same node on another Ed25519 curve (e.g. the NEM variant); needs the plain private key. */
    public HDKeyEd25519 withCurve(Curve curve) {
        // The same curve returns this object unchanged, parent included.
        if (curve == mCurve) return this;
        byte[] priv = getPrivKeyBytes();
        // Private key, chain code and path carry over because derivation ignores the variant; only
        // the public key is recomputed.
        return new HDKeyEd25519(curve, priv, Ed25519Utils.getPublicKey(curve, priv), null, null,
                mChainCode, mPath, null);
    }

    public byte[] getChainCode() {
        return mChainCode.clone();
    }

    @Override
    public ChildNumber getChildNumber() {
        // A master reports ChildNumber.ZERO.
        return mPath.isEmpty() ? ChildNumber.ZERO : mPath.get(mPath.size() - 1);
    }

    @Override
    public ImmutableList<ChildNumber> getPath() {
        return mPath;
    }

    @Override
    @Nullable
    public HDKeyEd25519 getParent() {
        return mParent;
    }

    @Override
    public HDKeyEd25519 toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        // The copy keeps public key, chain code, path and creation time, but no plain private key
        // and no parent.
        HDKeyEd25519 key = new HDKeyEd25519(mCurve, null, mPub, keyCrypter, encryptPriv(keyCrypter, aesKey),
                mChainCode, mPath, null);
        key.mCreationTimeSeconds = mCreationTimeSeconds;
        return key;
    }

    @Override
    public HDKeyEd25519 toDecrypted(KeyParameter aesKey) {
        HDKeyEd25519 key = new HDKeyEd25519(mCurve, decryptPriv(aesKey), mPub, null, null, mChainCode, mPath, null);
        key.mCreationTimeSeconds = mCreationTimeSeconds;
        return key;
    }

    /** The key in the wallet schema: public key, chain code, path and the plain or encrypted secret, if any. */
    public Protos.Key toProtobuf() {
        // The curve is stored only through the key type, which fromProtobuf maps back.
        Protos.Key.Builder proto = Protos.Key.newBuilder()
                .setType(mCurve == Curve.ED25519_KECCAK ? Protos.Key.Type.ED25519_KECCAK_HD_KEY : Protos.Key.Type.ED25519_HD_KEY)
                .setPublicKey(ByteString.copyFrom(mPub))
                .setCreationTimestamp(mCreationTimeSeconds * 1000);
        Protos.DeterministicKey.Builder hd = proto.getDeterministicKeyBuilder().setChainCode(ByteString.copyFrom(mChainCode));
        for (ChildNumber number : mPath) {
            hd.addPath(number.i());
        }
        // An encrypted secret is written in preference to a plain one; a public-only key writes
        // neither.
        if (mEncryptedPriv != null) {
            proto.getEncryptedDataBuilder()
                    .setInitialisationVector(ByteString.copyFrom(mEncryptedPriv.initialisationVector))
                    .setEncryptedPrivateKey(ByteString.copyFrom(mEncryptedPriv.encryptedBytes));
        } else if (mPriv != null) {
            proto.setSecretBytes(ByteString.copyFrom(mPriv));
        }
        return proto.build();
    }

    public static HDKeyEd25519 fromProtobuf(Protos.Key key, @Nullable KeyCrypter keyCrypter) throws UnreadableWalletException {
        Curve curve;
        if (key.getType() == Protos.Key.Type.ED25519_HD_KEY) {
            curve = Curve.ED25519;
        } else if (key.getType() == Protos.Key.Type.ED25519_KECCAK_HD_KEY) {
            curve = Curve.ED25519_KECCAK;
        } else {
            throw new UnreadableWalletException("Not an Ed25519 HD key: " + key.getType());
        }
        // Both the chain code and the public key are needed for any key.
        if (!key.hasDeterministicKey() || !key.hasPublicKey()) {
            throw new UnreadableWalletException("Ed25519 HD key without chain code or public key");
        }
        ImmutableList.Builder<ChildNumber> path = ImmutableList.builder();
        // The raw path ints keep the hardened bit, so the path comes back as it was written.
        for (int i : key.getDeterministicKey().getPathList()) {
            path.add(new ChildNumber(i));
        }
        byte[] pub = key.getPublicKey().toByteArray();
        byte[] chainCode = key.getDeterministicKey().getChainCode().toByteArray();

        HDKeyEd25519 result;
        try {
            if (key.hasEncryptedData()) {
                // An encrypted secret cannot be read without a key crypter.
                if (keyCrypter == null) throw new UnreadableWalletException("Encrypted key without a key crypter");
                EncryptedData data = new EncryptedData(key.getEncryptedData().getInitialisationVector().toByteArray(),
                        key.getEncryptedData().getEncryptedPrivateKey().toByteArray());
                result = new HDKeyEd25519(curve, null, pub, keyCrypter, data, chainCode, path.build(), null);
            } else if (key.hasSecretBytes()) {
                byte[] priv = key.getSecretBytes().toByteArray();
                // The stored public key has to match the one derived from the secret on the stored
                // curve, which catches a secret saved under the other key type.
                if (!Arrays.equals(Ed25519Utils.getPublicKey(curve, priv), pub)) {
                    throw new UnreadableWalletException("Ed25519 private and public keys do not match");
                }
                result = new HDKeyEd25519(curve, priv, pub, null, null, chainCode, path.build(), null);
            } else {
                // With neither secret the key is public-only, and deriveChildKey refuses it.
                result = new HDKeyEd25519(curve, null, pub, null, null, chainCode, path.build(), null);
            }
        } catch (IllegalArgumentException e) {
            // Malformed parts such as a chain code that is not 32 bytes end up here as an
            // unreadable wallet.
            throw new UnreadableWalletException("Malformed Ed25519 HD key: " + e.getMessage());
        }
        // Dividing back to seconds drops the milliseconds.
        result.mCreationTimeSeconds = key.getCreationTimestamp() / 1000;
        return result;
    }
}
