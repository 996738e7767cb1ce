/*
 * Provides the shared behaviour of a single-coin wallet account backed by its own Nitrite
 * database. Balances, block height and other key/value entries live in a properties collection,
 * favourite sub types in a favorites collection, and transactions in an object repository indexed
 * by hash and timestamp. Each handle is opened lazily under the account lock and reopened when
 * closed, so callers simply ask for it again. Resets, new blocks and favourite edits are pushed to
 * registered listeners, each on its own executor. Wallet saves go to the parent wallet through a
 * weak reference on the user thread, and subclasses supply the transaction class, connection
 * handling and transaction building.
 */
package com.evrevia.core.wallet;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ValueType;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.ResetKeyException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.exceptions.UpgradeAccountException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.network.interfaces.BlockchainEventListener;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.util.TypeUtils;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.events.WalletEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.utils.ListenerRegistration;
import org.bitcoinj.utils.Threading;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.Document;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.filters.Filters;
import org.dizitart.no2.objects.ObjectFilter;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the stored transaction type whose class getTransactionClass supplies; A is the address type
 * used for receive, change and send destinations.
 */
public abstract class AbstractWallet<T extends AbstractTransaction,
                                     A extends AbstractAddress>
                                     implements WalletAccount<T, A>,
                                                BlockchainEventListener<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractWallet.class);

    /**
     * Names of the two Nitrite collections this account opens inside its database.
     */
    private final String COLLECTION_PROPERTIES = "properties";
    private final String COLLECTION_FAVORITES = "favorites";

    /**
     * Field names of a property document: each entry is one document holding a unique key and its
     * value.
     */
    protected final String KEY_DB_KEY = "key";
    protected final String KEY_DB_VALUE = "value";
    /**
     * Property keys for the last block seen; the height is read back as an Integer defaulting to
     * -1, the time as a Long defaulting to 0.
     */
    private final String KEY_DB_LAST_BLOCK_SEEN_HEIGHT = "lastBlockSeenHeight";
    private final String KEY_DB_LAST_BLOCK_SEEN_TIME_SECS = "lastBlockSeenTimeSecs";
    /**
     * Field of a favorites document holding the id of the favourite coin type; it carries a unique
     * index.
     */
    private final String KEY_DB_COIN_TYPE_ID = "coinTypeId";

    /**
     * Format for per-coin balance keys: a coin whose id is X is stored under balance_X, and
     * formatting with an empty id gives the bare prefix that clearBalances matches.
     */
    protected final String KEY_PROPERTY_BALANCE = "balance_%s";
    private static final List<KeyScheme> DEFAULT_SCHEME = ImmutableList.of(KeyScheme.DEFAULT);

    /**
     * String ID assigned to this account.
     *
     * @see WalletAccount#getId()
     */
    protected final String id;
    /**
     * Passed to CoreDatabase whenever this account's database is opened.
     */
    protected final WalletAccountNitriteMapper mNitriteMapper;
    /**
     * Null or blank makes getDescriptionOrCoinName fall back to the default account name.
     */
    protected String description;
    protected final CoinType mCoinType;

    /** Re-entrant lock to ensure thread safety across the API */
    protected final ReentrantLock lock = Threading.lock("AbstractWallet");

    /** Hold a reference to the `parent` Wallet to perform save operations */
    protected WeakReference<Wallet> walletRef = new WeakReference<>(null);

    /**
     * Cached handles into the account database; each getter replaces its handle when it is null or
     * closed.
     */
    private Nitrite mNitrite;
    private ObjectRepository<T> mNitriteTransactions;
    private NitriteCollection mNitriteProperties;
    protected NitriteCollection mNitriteFavorites;

    /**
     * Reported by isLoading and turned into the LOADING connectivity state while the account is
     * connected.
     */
    protected boolean mIsLoading = false;
    /**
     * Null until setDbFolder is called.
     */
    private File mDBFolder;

    /**
     * An executor that produces a Thread with a default UncaughtExceptionHandler set
     * and crash reporting for exceptions caught from that handler.
     */
    protected static final Executor sExecutor = Executors.newCachedThreadPool(r -> {
        // Each pool thread comes from the default factory but gets a handler that sends any
        // uncaught throwable, wrapped in an Exception, to the crash reporter and then logs it with
        // its stack trace.
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setUncaughtExceptionHandler((t, e) -> {
            CrashReporter.getInstance().logException(new Exception(e));

            String errMsg = "Uncaught exception is detected! " + e + " st: " + Arrays.toString(e.getStackTrace());
            log.error(errMsg);
        });
        return thread;
    });

    /**
     * Keep a list of listeners.
     *
     *
     * @see #addEventListener(WalletAccountEventListener)
     * @see #addEventListener(WalletAccountEventListener, Executor)
     * @see #removeEventListener(WalletAccountEventListener)
     */
    @VisibleForTesting protected final List<ListenerRegistration<WalletAccountEventListener>> listeners
        = new CopyOnWriteArrayList<>();

    /**
     * Creates a new {@link AbstractWallet} that supports a single currency.
     *
     * @param coinType The coin type of the wallet ie Bitcoin, DogeCoin..etc
     */
    protected AbstractWallet(CoinType coinType, String accountId) {
        // A null coin type fails here, so every later use of mCoinType can assume it is set; the
        // account id is stored as given.
        this.mCoinType = Preconditions.checkNotNull(coinType);
        this.id = accountId;
        mNitriteMapper = new WalletAccountNitriteMapper(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getName() {
        return getDescriptionOrCoinName();
    }

    @Override public Optional<WalletAccount> getWalletAccount() {
        return Optional.<WalletAccount>of(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override public String getId() {
        return this.id;
    }

    @Override public String getIdShort() {
        // Takes the first eight characters of the id, so an id shorter than eight characters
        // throws StringIndexOutOfBoundsException.
        return getId().substring(0, 8);
    }

    /**
     * {@inheritDoc}
     */
    @Override public CoinType getCoinType() {
        return this.mCoinType;
    }

    @Override
    public List<KeyScheme> availableKeySchemes() {
        // One shared immutable list holding only KeyScheme.DEFAULT.
        return DEFAULT_SCHEME;
    }

    /**
     * {@inheritDoc}
     */
    @Override public CoinType getCoinType(String coinId)throws UnsupportedCoinTypeException {
        // Throws UnsupportedCoinTypeException unless coinId equals this account's coin id exactly;
        // on success the account's own type is returned.
        checkCoinId(coinId);
        return this.mCoinType;
    }
    private void checkCoinId(String coinId) {
        if(!this.mCoinType.getId().equals(coinId))
            throw new UnsupportedCoinTypeException("Wallet with type " + this.mCoinType.getId() +
                    " does not support type" + coinId);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isEncryptable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean hasStableConnection() {
        // In this base class a stable connection simply means being connected.
        return isConnected();
    }

    public void saveBalance(Value balance) {
        saveBalance(this.mCoinType, balance);
    }

    public void saveBalance(CoinType coinType, Value balance) {
        // Stores the amount as a units string under the coin's balance key so getRealBalance can
        // rebuild it with valueFromUnit; an existing entry is overwritten.
        setProperty(String.format(KEY_PROPERTY_BALANCE, coinType.getId()), balance.toUnitsString());
    }

    protected void clearBalance(CoinType type) {
        removeProperty(String.format(KEY_PROPERTY_BALANCE, type.getId()));
    }

    protected void clearBalances() {
        // With an empty id the format yields just the prefix, and the regex ^(prefix).* then
        // removes the balance entry of every coin type, sub types included, in one call.
        String balanceKey = String.format(KEY_PROPERTY_BALANCE,"");
        getDbProperties().remove(Filters.regex(KEY_DB_KEY, "^(" + balanceKey + ").*"));
    }

    /**
     * {@inheritDoc}
     */
    @Override public void estimateFee(FeePriority feePriority,
                                      FeeEstimationListener feeEstimationListener) {
        // The fee is the coin type's fixed fee value whatever the priority, and the listener is
        // called on the worker executor rather than on the caller's thread.
        getWorker().execute(() -> feeEstimationListener.onFeeEstimation(feePriority, new AppResult<>(mCoinType.getFeeValue())));
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isLoading() {
        return this.mIsLoading;
    }

    /**
     * {@inheritDoc}
     */
    @Override public Value getBalance() {
        return getBalance(this.mCoinType);
    }

    /**
     * {@inheritDoc}
     */
    @Override public Value getBalance(CoinType coinType)throws UnsupportedCoinTypeException {
        // A null coin type is rejected with UnsupportedCoinTypeException; any non-null type is
        // read from the properties under its own balance key.
        if(coinType != null) {
            Value balance = getRealBalance(coinType);
            // For coins holding a reserve, the reserve is not spendable: a stored balance of 25
            // with a reserve of 20 gives 5, while a balance of 15 gives zero rather than a
            // negative value.
            if (coinType.hasReservedBalance()) {
                Value reserveValue = coinType.getReserveValue();
                if (balance.isGreaterOrEqualThan(reserveValue)) {
                    return balance.subtract(reserveValue);
                } else {
                    return coinType.zeroCoin();
                }
            } else {
                return balance;
            }
        } else {
            throw new UnsupportedCoinTypeException("Wallet with id " + getId() + " does not support type" +
                    this.mCoinType.getId());
        }
    }

    protected Value getRealBalance(final CoinType coinType) {
        // A coin with no stored balance reads as the string 0 and therefore as a zero value.
        final String property = getProperty(String.format(KEY_PROPERTY_BALANCE, coinType.getId()), String.class, "0");
        return coinType.valueFromUnit(property);
    }

    @Override
    public Value getReservedBalance() {
        // Mirrors getBalance: the reserved part is the full reserve when the balance covers it,
        // otherwise the whole balance, so balance 15 with reserve 20 reports 15 reserved and 0
        // available.
        if(mCoinType.hasReservedBalance()) {
            Value balance = getRealBalance(mCoinType);
            Value reserveValue = mCoinType.getReserveValue();
            if (balance.isGreaterOrEqualThan(reserveValue)) {
                return reserveValue;
            } else {
                return balance;
            }
        } else {
            return mCoinType.zeroCoin();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value getUnlockedBalance() {
        // Nothing is locked in this base class, so the unlocked balance is the spendable balance
        // from getBalance.
        return getBalance();
    }

    /**
     * {@inheritDoc}
     */
    @Override public T getTransaction(String transactionHash, CoinType coinType)throws UnsupportedCoinTypeException {
        // Any alias of the account's coin type is accepted before the lookup by hash; every other
        // type throws.
        if(this.mCoinType != null && this.mCoinType.isAliasOf(coinType)) {
            return getTransaction(transactionHash);
        } else {
            throw new UnsupportedCoinTypeException("Wallet with id " + getId() + " does not support type" +
                    this.mCoinType.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public void setWallet(@Nullable Wallet wallet) {
        lock.lock();
        try {
            // The old reference is cleared before being replaced; a null wallet only clears it, so
            // getWallet then returns null.
            if (wallet != null) {
                this.walletRef.clear();
                this.walletRef = new WeakReference<>(wallet);
            } else
                this.walletRef.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override @Nullable
    public Wallet getWallet() {
        // Guarded by the account lock; the result is null when no wallet was set or it has been
        // garbage collected.
        lock.lock();
        try {
            return walletRef.get();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void walletSaveLater() {
        // The save is queued on the user thread; saveLaterRunnable looks the wallet up at run time
        // and silently skips when none is attached.
        Threading.USER_THREAD.execute(saveLaterRunnable);
    }

    private Runnable saveLaterRunnable = new Runnable() {
        @Override
        public void run() {
            Wallet wallet = getWallet();
            if (wallet != null) {
                wallet.saveLater();
            }
        }
    };

    @Override
    public void walletSaveNow() {
        // Like walletSaveLater, but asks the wallet to save immediately once the queued task runs.
        Threading.USER_THREAD.execute(saveNowRunnable);
    }

    private Runnable saveNowRunnable = new Runnable() {
        @Override
        public void run() {
            Wallet wallet = getWallet();
            if (wallet != null) {
                wallet.saveNow();
            }
        }
    };

    /**
     * Disconnect and delete the account database.
     */
    @Override
    public void deleteAccount() {
        // Disconnects first so network activity stops before the database is deleted.
        disconnect();
        deleteNitriteDb();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeAccount() {
        // Only closes the database through CoreDatabase; the cached handles are reopened by their
        // getters on next use.
        closeNitriteDb();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
        // The new name is persisted through the parent wallet on the user thread.
        walletSaveNow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescriptionOrCoinName() {
        // A whitespace-only description counts as none and falls back to the default name.
        if (description != null && !description.trim().isEmpty()) {
            return description;
        } else {
            return getDefaultAccountName();
        }
    }

    @Override
    public String getDefaultAccountName() {
        // Builds the coin name plus a suffix derived from the derivation spec, or from the short
        // id when there is no usable spec.
        String extraPart;
        Optional<DerivationSpec> spec = getSpec();
        if (spec.isPresent()) {
            Optional<Integer> index = spec.get().getAccountIndex();
            if (index.isPresent()) {
                // Account indexes are zero-based but shown one-based, and the first account gets
                // no suffix: index 0 gives just the name, index 2 gives the name followed by #3.
                extraPart = index.get() > 0 ? " #" + (index.get() + 1) : "";
            } else {
                // Without an index, a complete spec shows the first derivation path found in its
                // map; an incomplete spec, like a missing one, appends the short id.
                if (spec.get().isComplete()) {
                    List<ChildNumber> firstPath = spec.get().getDerivation().values().iterator().next();
                    extraPart = " " + HDUtils.formatPath(firstPath);
                } else {
                    extraPart = " " + getIdShort();
                }

            }
        } else {
            extraPart = " " + getIdShort();
        }
        return this.mCoinType.getName() + extraPart;
    }

    @Override
    public Optional<DerivationSpec> getSpec() {
        // Base accounts have no derivation spec, key material or serialized public key; subclasses
        // holding keys override these.
        return Optional.absent();
    }

    @Override
    public Optional<String> getPublicKeySerialized(KeyScheme keyScheme) {
        return Optional.absent();
    }

    @Override
    public Optional<DeterministicKey> getRootKey(KeyScheme keyScheme) {
        return Optional.absent();
    }

    @Override
    public Optional<HDKeyEd25519> getAltRootKey(KeyScheme keyScheme) {
        return Optional.absent();
    }

    @Override
    public A getZeroAddress() {
        // Without address derivation, the zero address is just the receive address.
        return getReceiveAddress();
    }

    @Override
    public A getChangeAddress() {
        // By default use the same address (override in child if have different change addresses)
        return getReceiveAddress();
    }

    @Override
    public boolean canBeUpgraded() {
        // False whenever no spec is present, which is the case here unless a subclass supplies
        // one.
        Optional<DerivationSpec> spec = getSpec();
        return spec.isPresent() && spec.get().canBeUpgraded();
    }

    @Override
    public void resetRootKeys(Map<KeyScheme, DeterministicKey> rootKeys) throws UnsupportedOperationException, ResetKeyException {
        // Base accounts hold no root keys to reset, so every call is rejected.
        throw new UnsupportedOperationException("Account does not support root key reset");
    }

    @Override
    public void resetAltRootKeys(Map<KeyScheme, HDKeyEd25519> rootKeys) throws UnsupportedOperationException, ResetKeyException {
        // Ed25519 root keys are likewise unsupported here.
        throw new UnsupportedOperationException("Account does not support hd25519 keys");
    }

    @Override
    public void addMissingRootKeys(Map<KeyScheme, DeterministicKey> rootKeys) throws UpgradeAccountException {
        // Upgrading is reported as already done, consistent with canBeUpgraded returning false
        // when no spec is present.
        throw new UpgradeAccountException.AccountAlreadyUpgraded();
    }

    @Override
    public void completeAndSignTx(SendRequest request) throws WalletAccountException {
        // Each call either signs or completes: an incomplete request is only completed here, so
        // signing needs a second call once isCompleted reports true.
        if (request.isCompleted()) {
            signTransaction(request);
        } else {
            completeTransaction(request);
        }
    }

    @Override
    public boolean isType(WalletAccount other) {
        return TypeUtils.is(this.mCoinType, other);
    }

    @Override
    public boolean isType(ValueType otherType) {
        return TypeUtils.is(this.mCoinType, otherType);
    }

    @Override
    public boolean isType(A address) {
        return TypeUtils.is(this.mCoinType, address);
    }

    @Override
    public WalletConnectivityStatus getConnectivityStatus() {
        // Disconnected takes precedence over loading, so a loading account that has lost its
        // connection reports DISCONNECTED.
        if (!isConnected()) return WalletConnectivityStatus.DISCONNECTED;
        if (isLoading()) return WalletConnectivityStatus.LOADING;
        return WalletConnectivityStatus.CONNECTED;
    }

    @Override
    public boolean equals(WalletAccount other) {
        // Accounts match when both id and coin type are equal; a null argument yields false.
        return other != null && getId().equals(other.getId()) && getCoinType().equals(other.getCoinType());
    }

    @Override
    public List<CoinType> availableSubTypes() {
        return this.mCoinType.availableSubTypes();
    }

    @Override
    public List<CoinType> availableSubTypesOrdered() {
        // Collections.sort reorders the list returned by availableSubTypes in place. Verified
        // types come first, and within each group names are compared in upper case, so tokens
        // named beta and Alpha sort as Alpha, beta.
        List<CoinType> allSubTypes = availableSubTypes();
        Collections.sort(allSubTypes, new Comparator<CoinType>() {
            @Override
            public int compare(CoinType o1, CoinType o2) {
                if (o1.isVerified() == o2.isVerified()) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                } else if (o1.isVerified()) {
                    return -1;
                } else if (o2.isVerified()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return allSubTypes;
    }

    @Override
    public List<CoinType> availableSubTypesVerified() {
        // Keeps the sub types whose underlying coin type is verified, in a new list sorted by name
        // ignoring case.
        List<CoinType> allSubTypes = availableSubTypes();
        List<CoinType> verified = new ArrayList<>();
        for (CoinType type : allSubTypes) {
            if (type.getCoinType().isVerified()) {
                verified.add(type);
            }
        }
        Collections.sort(verified, new Comparator<CoinType>() {
            @Override
            public int compare(CoinType o1, CoinType o2) {
                return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
            }
        });
        return verified;
    }

    @Override
    public List<CoinType> favoriteSubTypes() {
        ArrayList<CoinType> types = new ArrayList<>();
        CoinType subType;
        // Each stored id is resolved either as a known coin id or as a token of this account; an
        // id that resolves to nothing, or throws while resolving, is skipped so one bad entry does
        // not hide the rest.
        for (Document doc : getDbFavorites().find()) {
            String coinTypeId = doc.get(KEY_DB_COIN_TYPE_ID, String.class);
            try {
                subType = null;
                if (CoinID.hasCoinType(coinTypeId)) {
                    subType = CoinID.typeFromId(coinTypeId);
                } else {
                    // Token sub type: strip this account's coin id from the stored id
                    // and look the token up among the sub types
                    subType = mCoinType.getSubType(coinTypeId.replaceAll("." + mCoinType.getId(), ""));
                }
                if (subType != null) {
                    types.add(subType);
                }
            } catch (Exception e) {
                continue;
            }
        }
        return types;
    }

    @Override
    public boolean isFavorite(final CoinType coinType) {
        // Looks up by exact coin type id, the same value addToFavorites stores.
        return getDbFavorites().find(Filters.eq(KEY_DB_COIN_TYPE_ID, coinType.getId())).firstOrDefault() != null;
    }

    @Override
    public void removeFromFavorites(CoinType coinType) {
        // Removing an id that is not stored changes nothing, yet listeners and the event bus are
        // still notified.
        getDbFavorites().remove(Filters.eq(KEY_DB_COIN_TYPE_ID, coinType.getId()));

        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(() -> registration.listener.onFavoriteRemoved(coinType));
        }
        EventBus.getDefault().post(new WalletEvent(WalletEvent.EventType.FAVORITE_REMOVED));
    }

    @Override
    public void addToFavorites(CoinType coinType) {
        // The existence check avoids inserting a duplicate into the unique coinTypeId index;
        // listeners and the event bus hear of the addition even when the type was already a
        // favourite.
        if (getDbFavorites().find(Filters.eq(KEY_DB_COIN_TYPE_ID, coinType.getId())).firstOrDefault() == null) {
            getDbFavorites().insert(Document.createDocument(KEY_DB_COIN_TYPE_ID, coinType.getId()));
        }
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(() -> registration.listener.onFavoriteAdded(coinType));
        }
        EventBus.getDefault().post(new WalletEvent(WalletEvent.EventType.FAVORITE_ADDED));
    }

    @Override
    public void updateBalances(boolean favorites) {
        // Default implementation here does nothing
    }

    /** The chain height of the most recent confirmed transaction.
     *
     * @return the transaction height or 0 if not found
     */
    @Override public long getTxLastBlockSeenHeight() {
        // Reads the newest confirmed transaction; when there is none, or any failure occurs (which
        // is also reported to the crash reporter), the result is 0.
        try {
            T tx = getLastTransaction();
            if (tx == null) return 0;
            return tx.getAppearedAtChainHeight();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return 0;
        }
    }

    public T getLastTransaction() {
        try {
            // Confirmed transactions only, newest first by _ts, limited to one result; the
            // _confirmed and _ts indexes created in getDbTransactions serve this query.
            return getDbTransactions()
                    .find(ObjectFilters.eq("_confirmed", true),
                            FindOptions.sort("_ts", SortOrder.Descending).thenLimit(0, 1))
                    .firstOrDefault();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }

    @Override
    public void resetAccount() {
        // Order matters: all coin balances are removed, the height goes back to -1 and the time to
        // 0 to match the getters' defaults, and every stored transaction is deleted before
        // listeners hear of the reset.
        log.info("Resetting wallet pocket {}", mCoinType);
        AbstractWallet account = this;
        clearBalances();
        storeHeight(-1, 0L);
        getDbTransactions().remove(ObjectFilters.ALL);
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onWalletReset(account);
                }
            });
        }
    }

    @Override public void onNewBlock(BlockHeader header) {
        log.info("Got a {} block: {}", this.mCoinType.getName(), header.getBlockHeight());
        // The header's height and timestamp are persisted before listeners are notified, so a
        // listener reading getLastBlockSeenHeight already sees the new block.
        storeHeight(header.getBlockHeight(), header.getTimestamp());
        queueOnNewBlock();
    }

    protected void queueOnWalletChanged() {
        // The listeners list is copy-on-write, so registrations that change while events are
        // queued do not disturb the loop; each callback runs on its listener's own executor.
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(() -> registration.listener.onWalletChanged(AbstractWallet.this));
        }
    }

    protected void queueOnTransactionConfidenceChanged(T transaction) {
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(() -> registration.listener.onTransactionConfidenceChanged(AbstractWallet.this, transaction));
        }
    }

    protected void queueOnNewBlock() {
        AbstractWallet account = this;
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(() -> registration.listener.onNewBlock(account));
        }
    }

    protected void queueOnNewBalance() {
        AbstractWallet account = this;
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(() -> registration.listener.onNewBalance(account));
        }
    }

    protected void queueOnConnectivity() {
        AbstractWallet account = this;
        // The status is computed once before dispatch, so every listener receives the same value
        // even if the connection changes meanwhile.
        WalletConnectivityStatus connectivity = getConnectivityStatus();
        for(ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onConnectivityStatus(account, connectivity);
                }
            });
        }
    }

    /**
     * Both values share the properties collection with the balances; a height of -1 is how
     * resetAccount marks that no block has been seen.
     */
    protected void storeHeight(Integer lastBlockSeenHeight, Long lastBlockSeenTimeSecs) {
        setProperty(KEY_DB_LAST_BLOCK_SEEN_HEIGHT, lastBlockSeenHeight);
        setProperty(KEY_DB_LAST_BLOCK_SEEN_TIME_SECS, lastBlockSeenTimeSecs);
    }

    @Override
    public ObjectRepository<T> getDbTransactions() {
        // The repository is created on first use and recreated whenever it was closed, for example
        // after closeAccount.
        if(this.mNitriteTransactions == null || this.mNitriteTransactions.isClosed()) {
            lock.lock();
            try {
                this.mNitriteTransactions = getNitriteDb()
                        .getRepository(getTransactionClass());
                // An index is created only when it neither exists nor is being built, so reopening
                // does not create it again; _hash is unique, so two transactions with the same
                // hash cannot both be stored.
                if (!this.mNitriteTransactions.hasIndex("_ts") && !this.mNitriteTransactions.isIndexing("_ts")) {
                    this.mNitriteTransactions.createIndex("_ts", IndexOptions.indexOptions(IndexType.NonUnique, false));
                }
                if (!this.mNitriteTransactions.hasIndex("_address") && !this.mNitriteTransactions.isIndexing("_address")) {
                    this.mNitriteTransactions.createIndex("_address", IndexOptions.indexOptions(IndexType.NonUnique, false));
                }
                if (!this.mNitriteTransactions.hasIndex("_confirmed") && !this.mNitriteTransactions.isIndexing("_confirmed")) {
                    this.mNitriteTransactions.createIndex("_confirmed", IndexOptions.indexOptions(IndexType.NonUnique, false));
                }
                if (!this.mNitriteTransactions.hasIndex("_hash") && !this.mNitriteTransactions.isIndexing("_hash")) {
                    this.mNitriteTransactions.createIndex("_hash", IndexOptions.indexOptions(IndexType.Unique, false));
                }
            } finally {
                lock.unlock();
            }
        }
        return mNitriteTransactions;
    }

    /**
     * Lets the repository be created for the concrete transaction type of each subclass.
     */
    protected abstract Class<T> getTransactionClass();

    protected Nitrite getNitriteDb() {
        // A missing or closed database is replaced by asking CoreDatabase again for this account's
        // database, opened with this account's mapper.
        if (this.mNitrite == null || this.mNitrite.isClosed()) {
            lock.lock();
            try {
                this.mNitrite = CoreDatabase.getInstance().getDatabaseForWalletAccount(this, mNitriteMapper);
            } finally {
                lock.unlock();
            }
        }
        return this.mNitrite;
    }

    protected void closeNitriteDb() {
        CoreDatabase.getInstance().closeDatabase(this);
    }

    protected void deleteNitriteDb() {
        CoreDatabase.getInstance().deleteDatabaseForWalletAccount(this);
        // Dropping the handle makes the next getNitriteDb call open a fresh database instead of
        // reusing the deleted one.
        mNitrite = null;
    }

    private NitriteCollection getDbProperties() {
        // Property keys are unique, which setPropertyInCollection relies on when it updates the
        // single document found for a key.
        if(this.mNitriteProperties == null || this.mNitriteProperties.isClosed()) {
            lock.lock();
            try {
                this.mNitriteProperties = getNitriteDb().getCollection(COLLECTION_PROPERTIES);
                if (!this.mNitriteProperties.hasIndex(KEY_DB_KEY) && !this.mNitriteProperties.isIndexing(KEY_DB_KEY)) {
                    this.mNitriteProperties.createIndex(KEY_DB_KEY, IndexOptions.indexOptions(IndexType.Unique, false));
                }
            } finally {
                lock.unlock();
            }
        }
        return this.mNitriteProperties;
    }

    public NitriteCollection getDbFavorites() {
        // Public, so callers outside the class reach the same favorites collection the favourite
        // methods use.
        if(this.mNitriteFavorites == null || this.mNitriteFavorites.isClosed()) {
            lock.lock();
            try {
                this.mNitriteFavorites = getNitriteDb().getCollection(COLLECTION_FAVORITES);
                if (!this.mNitriteFavorites.hasIndex(KEY_DB_COIN_TYPE_ID) && !this.mNitriteFavorites.isIndexing(KEY_DB_COIN_TYPE_ID)) {
                    this.mNitriteFavorites.createIndex(KEY_DB_COIN_TYPE_ID, IndexOptions.indexOptions(IndexType.Unique, false));
                }
            } finally {
                lock.unlock();
            }
        }
        return this.mNitriteFavorites;
    }

    /**
     * Deletes the document whose key field equals the key; nothing happens when none exists.
     */
    protected void removePropertyFromCollection(NitriteCollection collection, String key) {
        collection.remove(Filters.eq(KEY_DB_KEY, key));
    }

    protected <U> U getProperty(String key, Class<U> className, U defaultValue) {
        return getPropertyFromCollection(getDbProperties(), key, className, defaultValue);
    }

    protected <U> U getPropertyFromCollection(NitriteCollection collection, String key, Class<U> className, U defaultValue) {
        // A missing key, or a stored value that cannot be read as the requested class, yields the
        // default; a conversion failure is also reported to the crash reporter.
        Document doc = collection.find(Filters.eq(KEY_DB_KEY, key)).firstOrDefault();
        if (doc != null) {
            try {
                return doc.get(KEY_DB_VALUE, className);
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    protected void removeProperty(String key) {
        removePropertyFromCollection(getDbProperties(), key);
    }

    protected void setProperty(String key, Object value) {
        setPropertyInCollection(getDbProperties(), key, value);
    }

    protected void setPropertyInCollection(NitriteCollection collection, String key, Object value) {
        // Acts as an upsert: an existing document for the key has its value replaced and is
        // updated, otherwise a new key/value document is inserted.
        Document doc = collection.find(Filters.eq(KEY_DB_KEY, key)).firstOrDefault();
        if (doc != null) {
            doc.put(KEY_DB_VALUE, value);
            collection.update(doc, true);
        } else {
            collection.insert(Document.createDocument(KEY_DB_KEY, key).put(KEY_DB_VALUE, value));
        }
    }

    protected boolean propertyExists(String key) {
        return propertyExistsInCollection(getDbProperties(), key);
    }

    protected boolean propertyExistsInCollection(NitriteCollection collection, String key) {
        // Counts the matching documents; with the unique key index this is at most one.
        return collection
                .find(Filters.eq(KEY_DB_KEY, key))
                .size() > 0;
    }

    /**
     * Removes the transaction from the account.
     *
     * @param transactionId the ID of the transaction to be removed
     */
    public void removeTransaction(String transactionId) {
        // Transactions are identified by the _hash field; an unknown id removes nothing.
        getDbTransactions().remove(ObjectFilters.eq("_hash", transactionId));
    }

    @Override
    public boolean transactionExists(String transactionId) {
        return getDbTransactions().find(ObjectFilters.eq("_hash", transactionId)).size() > 0;
    }

    @Override
    public T getTransaction(String transactionId) {
        // Null when no transaction has that hash.
        return getDbTransactions().find(ObjectFilters.eq("_hash", transactionId)).firstOrDefault();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTransactions() {
        return this.getDbTransactions().size() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppCursor<T> getTransactions() {
        // All transactions, newest first by _ts.
        return new AppCursor<T>(this.getDbTransactions().find(FindOptions.sort("_ts", SortOrder.Descending)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppCursor<T> getTransactions(CoinType type) {
        // Rejects any type whose id differs from the account's, then returns the unfiltered list.
        checkCoinId(type.getId());
        return getTransactions();
    }

    @Override
    public AppCursor<T> getTransactions(CryptoTransaction.TransactionFilter filter) {
        // Collects one condition per filled field of the filter; a null filter, or one that yields
        // no conditions, falls through to the full list.
        if (filter != null) {
            ArrayList<ObjectFilter> filters = new ArrayList<>();
            if (filter.query != null && !filter.query.isEmpty()) {
                // The query must equal either the address or the transaction hash exactly.
                filters.add(ObjectFilters.or(ObjectFilters.eq("_address", filter.query), ObjectFilters.eq("_hash", filter.query)));
            }
            // Direction is filtered whenever either flag is set, by comparing _send with isSend;
            // with isReceive alone this selects transactions whose _send is false.
            if (filter.isReceive || filter.isSend) {
                filters.add(ObjectFilters.eq("_send", filter.isSend));
            }
            // Timestamp bounds apply only when positive and are inclusive; zero means no bound.
            if (filter.timestampFrom > 0) {
                filters.add(ObjectFilters.gte("_ts", filter.timestampFrom));
            }
            if (filter.timestampTo > 0) {
                filters.add(ObjectFilters.lte("_ts", filter.timestampTo));
            }
            ObjectFilter objectFilter = null;
            if (filters.size() > 0) {
                // A single condition is used as is and several are combined with AND: a query plus
                // timestampFrom 100 yields and(or(address, hash), _ts >= 100).
                if (filters.size() == 1) {
                    objectFilter = filters.get(0);
                } else {
                    objectFilter = ObjectFilters.and(filters.toArray(new ObjectFilter[filters.size()]));
                }
            }
            if (objectFilter != null) {
                return new AppCursor<T>(getDbTransactions()
                        .find(objectFilter, FindOptions.sort("_ts", SortOrder.Descending)));
            }
        }

        return getTransactions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEventListener(WalletAccountEventListener listener) {
        // Callbacks for listeners added this way run on the executor returned by getWorker.
        addEventListener(listener, getWorker()); // Use wallet worker thread as default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEventListener(WalletAccountEventListener listener, Executor executor) {
        listeners.add(new ListenerRegistration<>(listener, executor));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeEventListener(WalletAccountEventListener listener) {
        // Returns whether a registration for this listener was found and removed.
        return ListenerRegistration.removeFromList(listener, listeners);
    }

    /** Get the last seen block height stored in the account properties */
    @Override public long getLastBlockSeenHeight() {
        // The stored Integer is widened to long; -1 means no block has been recorded.
        return getProperty(KEY_DB_LAST_BLOCK_SEEN_HEIGHT, Integer.class, -1);
    }

    /** Get the last seen block time stored in the account properties */
    public long getLastBlockSeenTimeSecs() {
        // 0 when no block time has been stored.
        return getProperty(KEY_DB_LAST_BLOCK_SEEN_TIME_SECS, Long.class, 0L);
    }

    @Override
    public SendRequest generateSendRequest(CoinType sourceType, A destination, Value amount, boolean emptyWallet, byte[] contractData, TxMessage message) throws WalletAccountException {
        // When emptying the wallet the amount is ignored and getEmptyWalletRequest builds the
        // request; otherwise getSendToRequest uses the given amount.
        if (emptyWallet) {
            return getEmptyWalletRequest(destination, contractData);
        } else {
            return getSendToRequest(destination, amount, contractData);
        }
    }

    @Override public boolean hasLockedTransactions() {
        return false;
    }

    @Override
    public void unlockAndSyncTransactions(KeyCrypter keyCrypter, KeyParameter aesKey) throws Exception {
        // Default implementation does nothing
    }

    @Override public BigInteger getDestinationTag(String tx_id) {
        return null;
    }

    @Override
    public String getPaymentId(String tx_id) {
        return null;
    }

    @Override public void upgradeTransactions() {
        ObjectRepository<T> objectRepository = getDbTransactions();
        // Deletes every stored transaction of this account and changes nothing else.
        objectRepository.remove(ObjectFilters.ALL);
    }

    @Override
    public boolean hasUsedAddresses() {
        return false;
    }

    @Override
    public boolean canCreateNewAddresses() {
        return false;
    }

    @Override
    public void markAddressAsUsed(A address) {
        // NoOp
    }

    /**
     * Declared final, so subclasses cannot react to broadcast errors through this method.
     */
    @Override
    public final void onTransactionBroadcastError(T transaction) {
        // NoOp
    }

    @Nullable
    @Override
    public File getDbFolder() {
        return mDBFolder;
    }

    @Override
    public void setDbFolder(File dbFolder) {
        mDBFolder = dbFolder;
    }

    @Override
    public Executor getWorker() {
        // The bitcoinj user thread is the default executor for listener callbacks and fee
        // estimation.
        return Threading.USER_THREAD;
    }
}
