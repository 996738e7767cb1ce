/*
 * Base wallet for account-model coins, where one key family yields one address used for receive,
 * change and refund. Key state in mKeys is read and replaced under the inherited lock; encrypt and
 * decrypt install a new key object rather than changing the old one. Any request for a KeyScheme
 * other than the default scheme returns absent. A connection arrives through onConnection, which
 * starts a loading phase; subclasses report BALANCE and TRANSACTIONS through checkLoading, and
 * once both are seen loading ends and queueOnConnectivity runs. onDisconnect drops the connection
 * and also queues that notice.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.exceptions.ResetKeyException;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.AccountConnection;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.keys.AbstractAccountFamilyKey;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.EncryptableItem;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.objects.Cursor;
import org.dizitart.no2.objects.filters.ObjectFilters;

public abstract class AccountAbstractWallet<K extends AbstractAccountFamilyKey, T extends AbstractTransaction, A extends AbstractAddress, C extends AccountConnection> extends AbstractWallet<T, A> implements AccountBlockchainEventListener<T> {
    /**
     * The only scheme this wallet answers to; every scheme-keyed method compares against it by
     * reference.
     */
    private static final KeyScheme DERIVATION_SCHEME = KeyScheme.DEFAULT;


    /**
     * Replaced as a whole by encrypt and decrypt, so a reference taken before those calls still
     * points to the old key object.
     */
    protected K mKeys;
    /**
     * isAddressMine dereferences this field, so it must be set before that method is called.
     */
    protected A mAddress;
    /**
     * Null before onConnection and after onDisconnect; isConnected and disconnect check for null
     * before using it.
     */
    protected C mConnection;

    protected AccountAbstractWallet(CoinType coinType, String id) {
        super(coinType, id);
    }

    @Override public final String getPublicKeySerialized() { return Hex.toHexString(mKeys.getPublicKey()); }
    @Override public final boolean hasPrivKey() { return mKeys.hasPrivKey(); }
    public final A getAddress() { return mAddress; }
    @Override public final A getReceiveAddress() { return mAddress; }
    /**
     * Change and refund both go to the one account address, so the manual-management flag has no
     * effect.
     */
    @Override public final A getChangeAddress() { return getReceiveAddress(); }
    @Override public final A getRefundAddress(boolean isManualAddressManagement) {
        return getReceiveAddress();
    }
    @Override public final A getReceiveAddress(boolean isManualAddressManagement) {
        return getReceiveAddress();
    }
    @Override public final Optional<A> getRefundAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        return scheme == DERIVATION_SCHEME ?
                Optional.of(getRefundAddress(isManualAddressManagement)) : Optional.absent();
    }
    @Override public final Optional<A> getReceiveAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        return scheme == DERIVATION_SCHEME ?
                Optional.of(getReceiveAddress(isManualAddressManagement)) : Optional.absent();
    }

    @Override public final List<A> getActiveAddresses() {
        // ImmutableList.of rejects null elements, so this throws if mAddress was never set.
        return ImmutableList.of(mAddress);
    }
    @Override public final boolean isEncrypted() {
        lock.lock();
        try {
            return mKeys.isEncrypted();
        } finally {
            lock.unlock();
        }
    }
    @Override public final KeyCrypter getKeyCrypter() {
        lock.lock();
        try {
            return mKeys.getKeyCrypter();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkNotNull(keyCrypter);
        Preconditions.checkNotNull(aesKey);

        lock.lock();
        try {
            // The encrypted copy replaces mKeys. The cast is unchecked and relies on toEncrypted
            // returning the same key family type.
            mKeys = (K) mKeys.toEncrypted(keyCrypter, aesKey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void decrypt(KeyParameter aesKey) {
        Preconditions.checkNotNull(aesKey);

        lock.lock();
        try {
            mKeys = (K) mKeys.toDecrypted(aesKey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final List<Protos.KeyChain> serializeKeychainToProtobuf() {
        lock.lock();
        try {
            // An account has one key family, so the result always holds exactly one keychain.
            return ImmutableList.of(mKeys.toProtobuf());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final Optional<DerivationSpec> getSpec() {
        return Optional.of(DerivationSpec.of(mCoinType, DERIVATION_SCHEME,
                mKeys.getRootKeyPath()));
    }

    @Override public final Optional<String> getPublicKeySerialized(KeyScheme scheme) {
        return scheme == DERIVATION_SCHEME ?
                Optional.of(Hex.toHexString(mKeys.getPublicKey())) : Optional.absent();
    }


    public final K getKeys() { return mKeys; }

    public Cursor<T> getTransactionsWithNoTimestamp() {
        // Matches stored transactions whose _ts field equals 0, meaning they were saved without a
        // timestamp.
        return getDbTransactions().find(ObjectFilters.eq("_ts", 0L));
    }

    @Override
    public final Optional<DeterministicKey> getRootKey(KeyScheme scheme) {
        // getRootKey answers only when the root is a DeterministicKey; getAltRootKey answers only
        // when it is an HDKeyEd25519.
        EncryptableItem key = mKeys.getRootKey();
        if (scheme == DERIVATION_SCHEME && key instanceof DeterministicKey) {
            return Optional.of((DeterministicKey) key);
        }
        return Optional.absent();
    }

    @Override
    public final Optional<HDKeyEd25519> getAltRootKey(KeyScheme scheme) {
        EncryptableItem key = mKeys.getRootKey();
        if (scheme == DERIVATION_SCHEME && key instanceof HDKeyEd25519) {
            return Optional.of((HDKeyEd25519) key);
        }
        return Optional.absent();
    }

    @Override
    public final void resetRootKeys(Map<KeyScheme, DeterministicKey> rootKeys)
            throws UnsupportedOperationException, ResetKeyException {
        // The current root's type decides whether a reset is possible at all. The map must hold
        // exactly the default scheme: {DEFAULT: k} passes, {DEFAULT: k1, other: k2} fails the size
        // check, and {other: k} fails the scheme check.
        if (mKeys.getRootKey() instanceof DeterministicKey) {
            lock.lock();
            try {
                if (rootKeys.size() != 1) {
                    throw new ResetKeyException("Unexpected root keys");
                }
                if (rootKeys.containsKey(DERIVATION_SCHEME) == false) {
                    throw new ResetKeyException("Unexpected derivation");
                }
                mKeys.resetRootKey(rootKeys.get(DERIVATION_SCHEME));
            } finally {
                lock.unlock();
            }
        } else {
            throw new UnsupportedOperationException("Account does not support root key reset");
        }
    }

    @Override
    public final void resetAltRootKeys(Map<KeyScheme, HDKeyEd25519> rootKeys)
            throws UnsupportedOperationException, ResetKeyException {
        // Same single-entry rule as resetRootKeys, but it applies only when the current root is an
        // Ed25519 key.
        if (mKeys.getRootKey() instanceof HDKeyEd25519) {
            lock.lock();
            try {
                if (rootKeys.size() != 1) {
                    throw new ResetKeyException("Unexpected root keys");
                }
                if (rootKeys.containsKey(DERIVATION_SCHEME) == false) {
                    throw new ResetKeyException("Unexpected derivation");
                }
                mKeys.resetRootKey(rootKeys.get(DERIVATION_SCHEME));
            } finally {
                lock.unlock();
            }
        } else {
            throw new UnsupportedOperationException("Account does not support hd25519 keys");
        }
    }

    @Override
    public final boolean isAddressMine(A address) {
        // equals checks class and coin type before the string form, so an address of another class
        // with the same text does not count as mine.
        return mAddress.equals(address);
    }

    @Override
    public void signMessage(SignedMessage unsignedMessage, @Nullable KeyParameter aesKey) {
    }

    @Override
    public void verifyMessage(SignedMessage signedMessage) {
    }

    @Override
    public void onConnection(BlockchainConnection connection) {
        // Each connection restarts loading and clears the seen types, so checkLoading must see
        // both types again before loading ends.
        mIsLoading = true;
        mLoadingType.clear();
        mConnection = (C) connection;
        mConnection.subscribeToBlockchain(this);
    }

    @Override
    public void onDisconnect() {
        mConnection = null;
        mIsLoading = false;
        // The connectivity notice is queued on disconnect too, even though no loading completed.
        queueOnConnectivity();
    }

    @Override
    public boolean isConnected() {
        // Both conditions are required: a held connection that has dropped still reports false.
        return mConnection != null && mConnection.isActivelyConnected();
    }

    @Override
    public void disconnect() {
        // Does not clear mConnection itself; onDisconnect is the method that sets it to null.
        if (mConnection != null) {
            mConnection.removeEventListener(this);
            mConnection.stopAsync();
        }
    }

    /**
     * Data kinds received since the last connection; read and reset by onConnection and filled by
     * checkLoading.
     */
    private HashSet<LoadingType> mLoadingType = new HashSet<>();

    public enum LoadingType {
        BALANCE,
        TRANSACTIONS
    }

    protected void checkLoading(LoadingType type) {
        // Calls made while not loading are ignored. For example, after onConnection, BALANCE
        // brings the set to size 1 and nothing happens; a repeated BALANCE adds nothing because
        // sets ignore duplicates; TRANSACTIONS then brings the size to 2, ends loading and queues
        // the notice.
        if (mIsLoading) {
            mLoadingType.add(type);
            if (mLoadingType.size() == 2) {
                mIsLoading = false;
                queueOnConnectivity();
            }
        }
    }
}
