/*
 * Declares what every coin account offers, with T and A fixing one transaction class and one
 * address class so transaction and address methods of an account stay within one coin family. Its
 * members fall into identity, storage, connection, balances, transactions, listeners, addresses,
 * keys and sending. The nested FeePriority turns the integer the UI sends into a priority for
 * estimateFee. WalletAccountException is the checked failure of the request methods. The
 * SendRequest that generateSendRequest, getSendToRequest and getEmptyWalletRequest return is the
 * type that completeTransaction, signTransaction and completeAndSignTx take.
 */
package com.evrevia.core.wallet;

import com.evrevia.app.AppResult;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ValueType;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.ResetKeyException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.exceptions.UpgradeAccountException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.interfaces.ConnectionEventListener;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.base.Optional;

import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.objects.ObjectRepository;

/**
 * One account of a {@link Wallet}: the keys of one coin type on one derivation path, its
 * addresses, balances, transactions and network connection. {@link AbstractWallet} holds what
 * the families share; each family wallet does the sending.
 */
public interface WalletAccount<T extends AbstractTransaction, A extends AbstractAddress>
        extends CoinEntity, ConnectionEventListener {

    enum FeePriority {
        LOW, NORMAL, HIGH;

        /** The priority the UI sends as 0, 1 or 2. */
        public static FeePriority fromInteger(int value) {
            // values() holds the three constants, so only 0 to 2 pass; -1 or 3 throw
            // IllegalArgumentException here rather than an ArrayIndexOutOfBoundsException from the
            // lookup below.
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("Unknown fee priority " + value);
            }
            // The UI integer is the ordinal: 0 gives LOW, 1 NORMAL, 2 HIGH, so reordering or
            // inserting constants changes what each number from the UI means.
            return values()[value];
        }
    }

    /**
     * As a member of an interface this class is implicitly public and static, so callers name it
     * WalletAccount.WalletAccountException; the constructors keep a message, a cause, or both.
     */
    class WalletAccountException extends Exception {
        public WalletAccountException(String message) {
            super(message);
        }

        public WalletAccountException(Throwable cause) {
            super(cause);
        }

        public WalletAccountException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // identity
    String getIdShort();
    /**
     * Declared to throw the checked UnsupportedCoinTypeException, so every caller must handle an
     * id the account does not support.
     */
    CoinType getCoinType(String coinId) throws UnsupportedCoinTypeException;
    List<KeyScheme> availableKeySchemes();
    void setDescription(String description);
    @Nullable String getDescription();
    String getDescriptionOrCoinName();
    String getDefaultAccountName();
    /**
     * These overloads are chosen at compile time by the argument's static type; the raw
     * WalletAccount parameter accepts an account of any transaction or address family.
     */
    boolean isType(WalletAccount other);
    boolean isType(ValueType otherType);
    boolean isType(A address);
    /**
     * An overload, not an override of Object.equals: it is picked only when the argument's static
     * type is WalletAccount, and a call with an Object-typed argument still goes to Object.equals.
     */
    boolean equals(WalletAccount other);

    // wallet and storage
    void setWallet(@Nullable Wallet wallet);
    @Nullable Wallet getWallet();
    void walletSaveLater();
    void walletSaveNow();
    void deleteAccount();
    void closeAccount();
    File getDbFolder();
    void setDbFolder(File dbFolder);
    Executor getWorker();
    /**
     * Gives the Nitrite repository that stores this account's transactions as objects of type T.
     */
    ObjectRepository<T> getDbTransactions();

    // connection
    boolean isConnected();
    void disconnect();
    boolean isLoading();
    boolean hasStableConnection();
    WalletConnectivityStatus getConnectivityStatus();

    // balances and sub-types
    Value getBalance();
    /**
     * Unlike getBalance() above, this form can throw UnsupportedCoinTypeException, so asking for a
     * sub type the account lacks is a checked failure.
     */
    Value getBalance(CoinType coinType) throws UnsupportedCoinTypeException;
    Value getReservedBalance();
    Value getUnlockedBalance();
    void updateBalances(boolean favorites);
    List<CoinType> availableSubTypes();
    List<CoinType> availableSubTypesOrdered();
    List<CoinType> availableSubTypesVerified();
    List<CoinType> favoriteSubTypes();
    boolean isFavorite(CoinType coinType);
    void removeFromFavorites(CoinType coinType);
    void addToFavorites(CoinType coinType);

    // transactions
    T getTransaction(String transactionHash, CoinType coinType) throws UnsupportedCoinTypeException;
    T getTransaction(String transactionId);
    boolean transactionExists(String transactionId);
    boolean hasTransactions();
    AppCursor<T> getTransactions();
    AppCursor<T> getTransactions(CoinType type);
    AppCursor<T> getTransactions(CryptoTransaction.TransactionFilter filter);
    long getTxLastBlockSeenHeight();
    long getLastBlockSeenHeight();
    boolean hasLockedTransactions();
    /**
     * Declared with plain Exception, so a caller must catch every checked exception type; the key
     * crypter and AES key come from the caller.
     */
    void unlockAndSyncTransactions(KeyCrypter keyCrypter, KeyParameter aesKey) throws Exception;
    BigInteger getDestinationTag(String txId);
    String getPaymentId(String txId);
    void upgradeTransactions();
    void resetAccount();

    // listeners
    void addEventListener(WalletAccountEventListener listener);
    void addEventListener(WalletAccountEventListener listener, Executor executor);
    boolean removeEventListener(WalletAccountEventListener listener);

    // addresses
    A getReceiveAddress();
    A getReceiveAddress(boolean isManualAddressManagement);
    A getChangeAddress();
    A getRefundAddress(boolean isManualAddressManagement);
    A getZeroAddress();
    /**
     * These return Guava Optional, not java.util.Optional; callers test isPresent() before get(),
     * which throws on an absent value.
     */
    Optional<A> getReceiveAddress(KeyScheme scheme, boolean isManualAddressManagement);
    Optional<A> getRefundAddress(KeyScheme scheme, boolean isManualAddressManagement);
    List<A> getActiveAddresses();
    boolean isAddressMine(A address);
    boolean hasUsedAddresses();
    boolean canCreateNewAddresses();
    void markAddressAsUsed(A address);

    // keys
    String getPublicKeySerialized();
    Optional<String> getPublicKeySerialized(KeyScheme keyScheme);
    boolean hasPrivKey();
    boolean isEncryptable();
    boolean isEncrypted();
    KeyCrypter getKeyCrypter();
    void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey);
    void decrypt(KeyParameter aesKey);
    List<Protos.KeyChain> serializeKeychainToProtobuf();
    Optional<DerivationSpec> getSpec();
    Optional<DeterministicKey> getRootKey(KeyScheme keyScheme);
    Optional<HDKeyEd25519> getAltRootKey(KeyScheme keyScheme);
    boolean canBeUpgraded();
    /**
     * UnsupportedOperationException is unchecked, so listing it only documents it;
     * ResetKeyException is the checked failure callers must handle.
     */
    void resetRootKeys(Map<KeyScheme, DeterministicKey> rootKeys) throws UnsupportedOperationException, ResetKeyException;
    void resetAltRootKeys(Map<KeyScheme, HDKeyEd25519> rootKeys) throws UnsupportedOperationException, ResetKeyException;
    void addMissingRootKeys(Map<KeyScheme, DeterministicKey> rootKeys) throws UpgradeAccountException;
    void signMessage(SignedMessage unsignedMessage, @Nullable KeyParameter aesKey);
    void verifyMessage(SignedMessage signedMessage);

    // sending
    void estimateFee(FeePriority feePriority, FeeEstimationListener feeEstimationListener);
    SendRequest generateSendRequest(CoinType sourceType, A destination, Value amount, boolean emptyWallet, byte[] contractData, TxMessage message) throws WalletAccountException;
    SendRequest getSendToRequest(A destination, Value amount, @Nullable byte[] contractData) throws WalletAccountException;
    SendRequest getEmptyWalletRequest(A destination, @Nullable byte[] contractData) throws WalletAccountException;
    void completeTransaction(SendRequest request) throws WalletAccountException;
    void signTransaction(SendRequest request) throws WalletAccountException;
    void completeAndSignTx(SendRequest request) throws WalletAccountException;
    /**
     * Reports the outcome in an AppResult instead of declaring an exception, unlike the request
     * methods above it.
     */
    AppResult<T> broadcastTxSync(T tx);
}
