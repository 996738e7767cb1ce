/*
 * Holds a secp256k1 account's root key and the account key derived from it, and only the root is
 * persisted. Every constructor funnels into setRootKey, so the account key is recomputed from
 * whatever root the instance holds. Encryption, decryption and resets build or replace that root
 * and then derive again. toEncrypted and toDecrypted return new objects and leave this one as it
 * was.
 */
package com.evrevia.core.wallet.keys;

import com.evrevia.core.Preconditions;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;

import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * secp256k1 account keys: the account key is the first external key of the root, root/0/0
 * (BIP44's first address, m/44'/coin'/account'/0/0). Only the root key is stored; the account key
 * is derived again on load, publicly when the root is encrypted.
 */
public class AccountSecp256FamilyKey extends AbstractAccountFamilyKey {
    /**
     * Protected so subclasses can read both; within this class only setRootKey assigns them, which
     * keeps the account key derived from the current root.
     */
    protected DeterministicKey mRootKey;
    protected DeterministicKey mAccountKey;

    /** Encrypts the root key when a crypter and an AES key are given. */
    public AccountSecp256FamilyKey(DeterministicKey rootKey, @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        this(KeyUtils.toRootKey(rootKey, keyCrypter, key));
    }

    public AccountSecp256FamilyKey(Protos.KeyChain chain, @Nullable KeyCrypter crypter) throws UnreadableWalletException {
        this(readRootKey(chain, crypter));
    }

    protected AccountSecp256FamilyKey(DeterministicKey rootKey) {
        setRootKey(rootKey);
    }

    protected static DeterministicKey readRootKey(Protos.KeyChain chain, @Nullable KeyCrypter crypter)
            throws UnreadableWalletException {
        // A single key, the root, is expected; the account key is never stored.
        checkKeyChain(chain, 1);
        return KeyUtils.getDeterministicKey(chain.getKey(0), null, crypter);
    }

    private void setRootKey(DeterministicKey rootKey) {
        mRootKey = rootKey;
        // Both steps are non-hardened, so bitcoinj can derive them from the public part of an
        // encrypted root. Hardened steps would need the private key.
        mAccountKey = HDKeyDerivation.deriveChildKey(HDKeyDerivation.deriveChildKey(rootKey, ChildNumber.ZERO), ChildNumber.ZERO);
    }

    public DeterministicKey getAccountKey() {
        return mAccountKey;
    }

    /** The 32-byte private key of the account key (needs the keys decrypted). */
    public byte[] getAccountPrivateKey() {
        return mAccountKey.getPrivKeyBytes();
    }

    @Override
    public DeterministicKey getRootKey() {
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
        // Writes only the root; loading passes it through setRootKey, which rebuilds the account
        // key.
        return toKeyChain(KeyUtils.toProtobuf(mRootKey));
    }

    @Override
    public AccountSecp256FamilyKey toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        return new AccountSecp256FamilyKey(encryptedRootKey(keyCrypter, aesKey));
    }

    @Override
    public AccountSecp256FamilyKey toDecrypted(KeyParameter aesKey) {
        return new AccountSecp256FamilyKey(decryptedRootKey(aesKey));
    }

    protected DeterministicKey encryptedRootKey(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkState(!isEncrypted(), "The keys are encrypted already");
        // Passing null gives the encrypted copy no parent key.
        return mRootKey.encrypt(Preconditions.checkNotNull(keyCrypter), Preconditions.checkNotNull(aesKey), null);
    }

    protected DeterministicKey decryptedRootKey(KeyParameter aesKey) {
        Preconditions.checkState(isEncrypted(), "The keys are not encrypted");
        // The root's own crypter is reused, so the caller supplies only the AES key.
        return mRootKey.decrypt(mRootKey.getKeyCrypter(), Preconditions.checkNotNull(aesKey));
    }

    @Override
    public void resetRootKey(DeterministicKey rootKey) {
        Preconditions.checkState(!isEncrypted(), "Decrypt the keys before resetting them");
        Preconditions.checkArgument(rootKey.getPath().equals(mRootKey.getPath()), "The root key is at another path");
        // The new root goes through KeyUtils.toRootKey with no crypter or key before derivation
        // runs again. A root at m/44'/coin'/1' replacing one at m/44'/coin'/0' is rejected by the
        // path check above.
        setRootKey(KeyUtils.toRootKey(rootKey, null, null));
    }
}
