package com.evrevia.core.wallet.keys;

import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.AbstractKey;
import com.evrevia.core.wallet.KeyScheme;

import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.EncryptableItem;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The keys of a single-address (account-based) coin account: the account's root key, at its
 * derivation path (m/44'/coin'/account'), and the account key below it that holds the address.
 * Serialized as one key chain of the DEFAULT scheme.
 */
public abstract class AbstractAccountFamilyKey implements AbstractKey {
    public abstract EncryptableItem getRootKey();

    public abstract List<ChildNumber> getRootKeyPath();

    /** The public key of the account key (the one the address and the signatures come from). */
    public abstract byte[] getPublicKey();

    public boolean isEncrypted() {
        // Whether the keys are encrypted is taken from the root key alone. Subclasses keep the
        // account key in the same state.
        return getRootKey().isEncrypted();
    }

    @Nullable
    public abstract KeyCrypter getKeyCrypter();

    /** Whether the account can sign, with its private key plain or encrypted (false: watch only). */
    @Override
    public boolean hasPrivKey() {
        // An encrypted key has no plain secret bytes. isEncrypted is what makes an encrypted
        // account count as able to sign.
        return getRootKey().getSecretBytes() != null || isEncrypted();
    }

    @Override
    public abstract Protos.KeyChain toProtobuf();

    public abstract AbstractAccountFamilyKey toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey);

    /** @throws org.bitcoinj.crypto.KeyCrypterException if aesKey is not the key it was encrypted with */
    public abstract AbstractAccountFamilyKey toDecrypted(KeyParameter aesKey);

    /**
     * Replaces the root key by another one at the same path and derives the account key again.
     * The keys must not be encrypted (decrypt, reset, then encrypt again).
     */
    public void resetRootKey(DeterministicKey rootKey) {
        // The default throws. Only the subclass for the matching curve overrides this, so a key of
        // the wrong curve is refused.
        throw new UnsupportedOperationException("Not a secp256k1 account key");
    }

    /** As {@link #resetRootKey(DeterministicKey)}, for Ed25519 account keys. */
    public void resetRootKey(HDKeyEd25519 rootKey) {
        throw new UnsupportedOperationException("Not an Ed25519 account key");
    }

    protected static Protos.KeyChain toKeyChain(Protos.Key... keys) {
        Protos.KeyChain.Builder chain = Protos.KeyChain.newBuilder()
                .setScheme(Protos.KeyChain.Scheme.valueOf(KeyScheme.DEFAULT.bip43Index));
        for (Protos.Key key : keys) {
            chain.addKey(key);
        }
        return chain.build();
    }

    protected static void checkKeyChain(Protos.KeyChain chain, int numKeys) throws UnreadableWalletException {
        // Both the scheme and the key count must match. The count is 1 for secp256k1 (root only)
        // and 2 for Ed25519 (root and account).
        if (chain.getScheme().getNumber() != KeyScheme.DEFAULT.bip43Index || chain.getKeyCount() != numKeys) {
            throw new UnreadableWalletException("An account key chain has the DEFAULT scheme and " + numKeys + " key(s)");
        }
    }
}
