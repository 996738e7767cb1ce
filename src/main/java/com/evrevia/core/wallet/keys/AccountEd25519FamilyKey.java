/*
 * Holds an Ed25519 account's root key together with the account key two hardened steps below it,
 * and keeps the pair in step through construction, loading, encryption and root resets. The public
 * constructor derives the account key from a plain root before encrypting either key. fromProtobuf
 * reads both stored keys back and checks that they match. toEncrypted and toDecrypted return new
 * objects, so the current one keeps its keys.
 */
package com.evrevia.core.wallet.keys;

import com.evrevia.core.Preconditions;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.crypto.ed25519.KeyEd25519;
import com.evrevia.core.protos.Protos;

import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Ed25519 account keys (SLIP-0010, hardened only): the account key is root/0'/0'
 * (m/44'/coin'/account'/0'/0'). Ed25519 cannot derive from an encrypted key, so the root and the
 * account key are both kept and stored, each encrypted on its own.
 */
public class AccountEd25519FamilyKey extends AbstractAccountFamilyKey {
    private static final ChildNumber ZERO_HARDENED = new ChildNumber(0, true);

    private HDKeyEd25519 mRootKey;
    private HDKeyEd25519 mAccountKey;

    /** Encrypts the keys when a crypter and an AES key are given. */
    public AccountEd25519FamilyKey(HDKeyEd25519 rootKey, @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        // Derivation runs first, so the root passed in must still be unencrypted; encryption then
        // applies to each key separately.
        setRootKey(rootKey);
        if (keyCrypter != null && key != null) {
            mRootKey = mRootKey.toEncrypted(keyCrypter, key);
            mAccountKey = mAccountKey.toEncrypted(keyCrypter, key);
        }
    }

    private AccountEd25519FamilyKey(HDKeyEd25519 rootKey, HDKeyEd25519 accountKey) {
        mRootKey = rootKey;
        mAccountKey = accountKey;
    }

    public static AccountEd25519FamilyKey fromProtobuf(Protos.KeyChain chain, @Nullable KeyCrypter crypter)
            throws UnreadableWalletException {
        // Exactly two keys are expected, root first and then account, in the order toProtobuf
        // writes them.
        checkKeyChain(chain, 2);
        HDKeyEd25519 root = HDKeyEd25519.fromProtobuf(chain.getKey(0), crypter);
        HDKeyEd25519 account = HDKeyEd25519.fromProtobuf(chain.getKey(1), crypter);
        // Only path and curve are compared: a root at m/44'/coin'/0' needs an account key at
        // m/44'/coin'/0'/0'/0' on the same curve.
        if (!account.getPath().equals(accountPath(root)) || account.getCurve() != root.getCurve()) {
            throw new UnreadableWalletException("The account key does not belong to the root key");
        }
        return new AccountEd25519FamilyKey(root, account);
    }

    private static List<ChildNumber> accountPath(HDKeyEd25519 root) {
        return HDUtils.append(HDUtils.append(root.getPath(), ZERO_HARDENED), ZERO_HARDENED);
    }

    private void setRootKey(HDKeyEd25519 rootKey) {
        mRootKey = rootKey;
        // Both steps are hardened, the only kind this scheme derives.
        mAccountKey = rootKey.deriveChildKey(ZERO_HARDENED).deriveChildKey(ZERO_HARDENED);
    }

    public KeyEd25519 getAccountKey() {
        return mAccountKey;
    }

    @Override
    public HDKeyEd25519 getRootKey() {
        return mRootKey;
    }

    @Override
    public List<ChildNumber> getRootKeyPath() {
        return mRootKey.getPath();
    }

    @Override
    public byte[] getPublicKey() {
        return mAccountKey.getPubKey();
    }

    @Override
    @Nullable
    public KeyCrypter getKeyCrypter() {
        return mRootKey.getKeyCrypter();
    }

    @Override
    public Protos.KeyChain toProtobuf() {
        return toKeyChain(mRootKey.toProtobuf(), mAccountKey.toProtobuf());
    }

    @Override
    public AccountEd25519FamilyKey toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        // Each key is encrypted on its own, because the stored account key cannot be derived again
        // from an encrypted root.
        return new AccountEd25519FamilyKey(mRootKey.toEncrypted(keyCrypter, aesKey), mAccountKey.toEncrypted(keyCrypter, aesKey));
    }

    @Override
    public AccountEd25519FamilyKey toDecrypted(KeyParameter aesKey) {
        return new AccountEd25519FamilyKey(mRootKey.toDecrypted(aesKey), mAccountKey.toDecrypted(aesKey));
    }

    @Override
    public void resetRootKey(HDKeyEd25519 rootKey) {
        // Deriving needs the plain root, and the path check keeps the stored pair valid for the
        // test in fromProtobuf.
        Preconditions.checkState(!isEncrypted(), "Decrypt the keys before resetting them");
        Preconditions.checkArgument(rootKey.getPath().equals(mRootKey.getPath()), "The root key is at another path");
        setRootKey(rootKey);
    }
}
