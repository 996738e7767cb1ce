/*
 * Builds Ethereum-family account keys on top of AccountSecp256FamilyKey, either from a root key or
 * from a saved key chain. Encrypting or decrypting never changes a key in place: the superclass
 * helpers give a new root key, which is wrapped in a fresh EthFamilyKey.
 */
package com.evrevia.core.wallet.keys;

import com.evrevia.core.protos.Protos;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Ethereum-family account keys: the account key is root/0/0, so the address is the standard
 * m/44'/60'/0'/0/0 one for account 0.
 */
public class EthFamilyKey extends AccountSecp256FamilyKey {

    public EthFamilyKey(DeterministicKey rootKey, @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        super(rootKey, keyCrypter, key);
    }

    public EthFamilyKey(Protos.KeyChain chain, @Nullable KeyCrypter crypter) throws UnreadableWalletException {
        super(chain, crypter);
    }

    /**
     * Used only by toEncrypted and toDecrypted, so their results keep this subclass and its
     * account path.
     */
    private EthFamilyKey(DeterministicKey rootKey) {
        super(rootKey);
    }

    /**
     * The covariant return type lets callers keep an EthFamilyKey without a cast.
     */
    @Override
    public EthFamilyKey toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        return new EthFamilyKey(encryptedRootKey(keyCrypter, aesKey));
    }

    @Override
    public EthFamilyKey toDecrypted(KeyParameter aesKey) {
        return new EthFamilyKey(decryptedRootKey(aesKey));
    }
}
