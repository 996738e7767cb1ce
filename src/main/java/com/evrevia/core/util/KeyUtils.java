package com.evrevia.core.util;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.protos.Protos;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.LazyECPoint;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Account ids and the secp256k1 keys of the wallet schema.
 */
public class KeyUtils {

    /**
     * The account id: hex SHA-256 of the coin type id and the account's public key (64 characters),
     * so the same coin and key always give the same account.
     */
    public static String getPublicKeyId(CoinType type, byte[] publicKey) {
        byte[] typeId = type.getId().getBytes(StandardCharsets.UTF_8);
        // The type id bytes are followed directly by the key bytes, with no separator. A 3-byte id
        // and a 33-byte key hash 36 bytes.
        byte[] data = Arrays.copyOf(typeId, typeId.length + publicKey.length);
        System.arraycopy(publicKey, 0, data, typeId.length, publicKey.length);
        return Hex.toHexString(Sha256Hash.hash(data));
    }

    /**
     * A key with its public key and its plain or encrypted secret, if it holds one itself
     * (the type and the HD part are for the caller to set).
     */
    public static Protos.Key.Builder toEditableProtobuf(ECKey key) {
        Protos.Key.Builder proto = Protos.Key.newBuilder()
                .setPublicKey(ByteString.copyFrom(key.getPubKey()))
                .setCreationTimestamp(key.getCreationTimeSeconds() * 1000);
        EncryptedData encrypted = key.getEncryptedData();
        byte[] secret = key.getSecretBytes();
        // Encrypted data takes precedence, so a key with both is stored without its plain secret.
        // A public-only key stores neither.
        if (encrypted != null) {
            proto.getEncryptedDataBuilder()
                    .setInitialisationVector(ByteString.copyFrom(encrypted.initialisationVector))
                    .setEncryptedPrivateKey(ByteString.copyFrom(encrypted.encryptedBytes));
        } else if (secret != null) {
            proto.setSecretBytes(ByteString.copyFrom(secret));
        }
        return proto;
    }

    /** A BIP32 key in the wallet schema. */
    public static Protos.Key toProtobuf(DeterministicKey key) {
        Protos.Key.Builder proto = toEditableProtobuf(key).setType(Protos.Key.Type.DETERMINISTIC_KEY);
        Protos.DeterministicKey.Builder hd = proto.getDeterministicKeyBuilder()
                .setChainCode(ByteString.copyFrom(key.getChainCode()));
        // Child numbers are stored with their hardened bit, which getKeyProtoPath reads back as
        // is.
        for (ChildNumber number : key.getPath()) {
            hd.addPath(number.i());
        }
        return proto.build();
    }

    /**
     * Rebuilds a BIP32 key from its chain code, path, public key and secret: plain, encrypted (needs
     * the crypter) or none, in which case the private key, if any, comes from the parent.
     */
    public static DeterministicKey getDeterministicKey(Protos.Key key, @Nullable DeterministicKey parent,
                                                      @Nullable KeyCrypter crypter) throws UnreadableWalletException {
        // All three parts are required before any bytes are read.
        if (key.getType() != Protos.Key.Type.DETERMINISTIC_KEY || !key.hasDeterministicKey() || !key.hasPublicKey()) {
            throw new UnreadableWalletException("Not a deterministic key with chain code and public key");
        }
        ImmutableList<ChildNumber> path = getKeyProtoPath(key);
        byte[] chainCode = key.getDeterministicKey().getChainCode().toByteArray();
        byte[] pub = key.getPublicKey().toByteArray();
        DeterministicKey result;
        try {
            LazyECPoint pubPoint = new LazyECPoint(ECKey.CURVE.getCurve(), pub);
            if (key.hasEncryptedData()) {
                if (crypter == null) throw new UnreadableWalletException("Encrypted key without a key crypter");
                EncryptedData data = new EncryptedData(key.getEncryptedData().getInitialisationVector().toByteArray(),
                        key.getEncryptedData().getEncryptedPrivateKey().toByteArray());
                result = new DeterministicKey(path, chainCode, crypter, pubPoint, data, parent);
            } else if (key.hasSecretBytes()) {
                result = new DeterministicKey(path, chainCode, new BigInteger(1, key.getSecretBytes().toByteArray()), parent);
                // A secret that derives a different public key means a corrupt entry. The key is
                // refused rather than used.
                if (!Arrays.equals(result.getPubKey(), pub)) {
                    throw new UnreadableWalletException("Private and public keys do not match at " + result.getPathAsString());
                }
            } else {
                result = new DeterministicKey(path, chainCode, pubPoint, null, parent);
            }
        } catch (IllegalArgumentException e) {
            // Invalid point bytes and other bad key data surface as IllegalArgumentException; they
            // are reported as an unreadable wallet.
            throw new UnreadableWalletException("Malformed deterministic key: " + e.getMessage());
        }
        // Only a key without a parent takes the stored creation time.
        if (parent == null) {
            result.setCreationTimeSeconds(key.getCreationTimestamp() / 1000);
        }
        return result;
    }

    /**
     * The key as the root of its own tree (no parent, so an account holds no key above its own),
     * encrypted if a crypter and an AES key are given. An encrypted key must hold its encrypted
     * private key itself, and is returned as it is.
     */
    public static DeterministicKey toRootKey(DeterministicKey key, @Nullable KeyCrypter crypter,
                                             @Nullable KeyParameter aesKey) {
        // This check comes first, so an encrypted key is never encrypted again, even when a
        // crypter is given.
        if (key.isEncrypted()) {
            Preconditions.checkArgument(key.getParent() == null && key.getEncryptedData() != null,
                    "An encrypted root key must hold its own encrypted private key");
            return key;
        }
        if (crypter != null && aesKey != null) {
            // A null new parent makes the encrypted key a root.
            return key.encrypt(crypter, aesKey, null);
        }
        if (key.getParent() == null) {
            return key;
        }
        // A parentless copy. With a private key, it is rebuilt from the path, chain code and
        // private key; otherwise dropParent keeps the public data.
        DeterministicKey root = key.hasPrivKey()
                ? new DeterministicKey(key.getPath(), key.getChainCode(), key.getPrivKey(), null)
                : key.dropParent();
        // Carries the original creation time over to the copy.
        root.setCreationTimeSeconds(key.getCreationTimeSeconds());
        return root;
    }

    public static ImmutableList<ChildNumber> getKeyProtoPath(Protos.Key key) {
        ImmutableList.Builder<ChildNumber> path = ImmutableList.builder();
        for (int i : key.getDeterministicKey().getPathList()) {
            // new ChildNumber(i) takes i with its hardened bit, restoring both index and flag.
            path.add(new ChildNumber(i));
        }
        return path.build();
    }
}
