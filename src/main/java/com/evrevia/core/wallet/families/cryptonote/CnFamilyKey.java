package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.Preconditions;
import com.evrevia.core.crypto.monerokey.MoneroKey;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.keys.AbstractAccountFamilyKey;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The keys of a Monero account, from its BIP44 root key (m/44'/128'/account'): the secret spend key is the root's
 * private key reduced mod l, the secret view key Hs(spend) as in Monero, and the extra key (it encrypts the transaction
 * keys kept on the server) Hs("extra" || spend). Encrypting encrypts the root and keeps only the spend key's public
 * key; the view and extra keys stay readable, since the account scans and reads its server data while locked. Stored
 * as the root key and the three Monero keys.
 */
public class CnFamilyKey extends AbstractAccountFamilyKey {
    private DeterministicKey mRootKey;
    private MoneroKey mSpendKey;
    private MoneroKey mViewKey;
    private MoneroKey mExtraKey;

    /** Encrypts the keys when a crypter and an AES key are given. */
    public CnFamilyKey(DeterministicKey rootKey, @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        // The root is stored plain first so setRootKey can derive the three Monero keys from its
        // private key; only then is it encrypted.
        setRootKey(KeyUtils.toRootKey(rootKey, null, null));
        if (keyCrypter != null && key != null) {
            mRootKey = KeyUtils.toRootKey(mRootKey, keyCrypter, key);
            // Drops the spend scalar, keeping its public key; toDecrypted compares against this
            // key to detect a wrong AES key.
            mSpendKey = MoneroKey.fromPublicOnly(mSpendKey.getPubKey());
        }
    }

    private CnFamilyKey(DeterministicKey rootKey, MoneroKey spendKey, MoneroKey viewKey, MoneroKey extraKey) {
        mRootKey = rootKey;
        mSpendKey = spendKey;
        mViewKey = viewKey;
        mExtraKey = extraKey;
    }

    private void setRootKey(DeterministicKey plainRootKey) {
        mRootKey = plainRootKey;
        // Reducing mod l makes the spend key a canonical scalar; the view and extra keys are
        // hashed from these reduced bytes.
        byte[] spend = sc_ops.sc_reduce32(plainRootKey.getPrivKeyBytes());
        mSpendKey = MoneroKey.fromPrivate(spend);
        mViewKey = MoneroKey.fromPrivate(Crypto.getSecretViewKeyFromSecretSpendKey(spend));
        // The "extra" prefix makes this key differ from the view key, which is Hs(spend) without a
        // prefix.
        byte[] extra = "extra".getBytes(StandardCharsets.US_ASCII);
        mExtraKey = MoneroKey.fromPrivate(Crypto.hash_to_scalar(Crypto.concat(extra, spend)));
    }

    public static CnFamilyKey fromProtobuf(Protos.KeyChain chain, @Nullable KeyCrypter crypter)
            throws UnreadableWalletException {
        // Four keys, in the order toProtobuf writes them: root, spend, view, extra.
        checkKeyChain(chain, 4);
        DeterministicKey root = KeyUtils.getDeterministicKey(chain.getKey(0), null, crypter);
        MoneroKey spend = readKey(chain.getKey(1));
        CnFamilyKey keys = new CnFamilyKey(root, spend, readKey(chain.getKey(2)), readKey(chain.getKey(3)));
        // A plain root rederives all three keys, replacing the stored ones; an encrypted root
        // cannot, so the stored keys stay as read.
        if (!root.isEncrypted()) {
            keys.setRootKey(root);
        }
        // With a plain root, this rejects a chain whose stored spend key was not derived from that
        // root.
        if (!Arrays.equals(keys.mSpendKey.getPubKey(), spend.getPubKey())) {
            throw new UnreadableWalletException("The Monero keys do not belong to the root key");
        }
        return keys;
    }

    private static MoneroKey readKey(Protos.Key key) throws UnreadableWalletException {
        if (key.getType() != Protos.Key.Type.CRYPTONOTE_KEY || !key.hasPublicKey()) {
            throw new UnreadableWalletException("Not a Monero key");
        }
        byte[] pub = key.getPublicKey().toByteArray();
        if (!key.hasSecretBytes()) {
            return MoneroKey.fromPublicOnly(pub);
        }
        MoneroKey res = MoneroKey.fromPrivate(key.getSecretBytes().toByteArray());
        // A stored scalar must produce its stored public key.
        if (!Arrays.equals(res.getPubKey(), pub)) {
            throw new UnreadableWalletException("A Monero key's scalar and public key do not match");
        }
        return res;
    }

    private static Protos.Key toProtobuf(MoneroKey key, boolean withSecret) {
        Protos.Key.Builder proto = Protos.Key.newBuilder().setType(Protos.Key.Type.CRYPTONOTE_KEY)
                .setPublicKey(ByteString.copyFrom(key.getPubKey()));
        // The public key is always written; the scalar only when asked for and present.
        if (withSecret && key.hasPrivKey()) {
            proto.setSecretBytes(ByteString.copyFrom(key.getPrivKeyBytes()));
        }
        return proto.build();
    }

    @Override
    public Protos.KeyChain toProtobuf() {
        // the spend key's scalar comes from the root key
        return toKeyChain(KeyUtils.toProtobuf(mRootKey), toProtobuf(mSpendKey, false), toProtobuf(mViewKey, true),
                toProtobuf(mExtraKey, true));
    }

    public MoneroKey getSecretSpendKey() {
        return mSpendKey;
    }

    public MoneroKey getSecretViewKey() {
        return mViewKey;
    }

    public MoneroKey getSecretExtraKey() {
        return mExtraKey;
    }

    @Override
    public DeterministicKey getRootKey() {
        return mRootKey;
    }

    @Override
    public List<ChildNumber> getRootKeyPath() {
        return mRootKey.getPath();
    }

    /** The root key's public key (the account's id comes from it). */
    @Override
    public byte[] getPublicKey() {
        return mRootKey.getPubKey();
    }

    @Override
    @Nullable
    public KeyCrypter getKeyCrypter() {
        return mRootKey.getKeyCrypter();
    }

    @Override
    public CnFamilyKey toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkState(!isEncrypted(), "The keys are encrypted already");
        // The constructor derives the keys from the still-plain root before encrypting it, so the
        // Monero keys come out as in the plain form.
        return new CnFamilyKey(mRootKey, Preconditions.checkNotNull(keyCrypter), Preconditions.checkNotNull(aesKey));
    }

    @Override
    public CnFamilyKey toDecrypted(KeyParameter aesKey) {
        Preconditions.checkState(isEncrypted(), "The keys are not encrypted");
        // A wrong AES key decrypts to another root and so to another spend key; the public-key
        // comparison below detects this.
        CnFamilyKey res = new CnFamilyKey(mRootKey.decrypt(mRootKey.getKeyCrypter(), Preconditions.checkNotNull(aesKey)),
                null, null);
        if (!Arrays.equals(res.mSpendKey.getPubKey(), mSpendKey.getPubKey())) {
            throw new KeyCrypterException("Provided AES key is wrong");
        }
        return res;
    }

    @Override
    public void resetRootKey(DeterministicKey rootKey) {
        Preconditions.checkState(!isEncrypted(), "Decrypt the keys before resetting them");
        // Only a root at the same path is accepted; all three Monero keys are then derived again
        // from it.
        Preconditions.checkArgument(rootKey.getPath().equals(mRootKey.getPath()), "The root key is at another path");
        setRootKey(KeyUtils.toRootKey(rootKey, null, null));
    }
}
