/*
 * Runs a Tron account wallet: it derives the address from the account key, stores transactions and
 * account info, answers balance queries for TRX and TRC10 tokens, and builds and signs send
 * requests. Data arrives through connection callbacks: onConnection and onTronAccountInfo start a
 * history fetch, onTransactionHistory stores each transaction through onTransactionUpdate and
 * requests the next page using the saved txStatus, and onTransactionUpdate asks the connection for
 * missing transaction info. Account info is kept in latestInfo and in the stored accountInfo
 * property, so setWallet can replay it on load. A send goes through generateSendRequest, then
 * completeTransaction, which signs when the request asks for it.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.app.AppResult;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.network.TronServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.utils.ListenerRegistration;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.Document;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.mapper.JacksonFacade;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tron.protos.Protocol;

public class TronWallet extends AccountAbstractWallet<
            AccountSecp256FamilyKey,
            TronTransaction,
            TronAddress,
            TronServerClient> {
    private static final Logger log = LoggerFactory.getLogger(TronWallet.class);

    private static final String KEY_ACCOUNT_INFO = "accountInfo";
    private static final String KEY_TRON_BLOCK_HEADER = "tronBlockHeader";

    private TronAccountInfo latestInfo;


    /**
     * Computes the wallet id from the root public key and wraps the root key as the account key. A
     * malformed address is rethrown unchecked, so construction fails instead of leaving mAddress
     * unset.
     */
    public TronWallet(DeterministicKey rootKey, CoinType type, @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        super(type, KeyUtils.getPublicKeyId(type, rootKey.getPubKey()));
        mKeys = new AccountSecp256FamilyKey(rootKey, keyCrypter, key);
        try {
            mAddress = new TronAddress(type, getAddressBytes());
        } catch (AddressMalformedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Rebuilds a wallet from stored keys and id; the null checks run before the address is derived
     * from those keys.
     */
    public TronWallet(String id, AccountSecp256FamilyKey keys, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = Preconditions.checkNotNull(keys);
        try {
            mAddress = new TronAddress(mCoinType, getAddressBytes());
        } catch (AddressMalformedException e) {
            throw new RuntimeException(e);
        }
    }


    public TronWallet(AccountSecp256FamilyKey keys, CoinType type) {
        // Computes the id from the keys' public key with KeyUtils, then delegates to the id-based
        // constructor.
        this(KeyUtils.getPublicKeyId(type, keys.getPublicKey()), keys, type);
    }


    public byte[] getAddressBytes() {
        // Recomputed from the account key on every call, so it always matches mKeys.
        return addressBytesFromKey(mKeys.getAccountKey());
    }

    // Keccak hash of the uncompressed public key without its prefix byte, keeping the last 20 bytes
    private byte[] addressBytesFromKey(ECKey key) {
        // The uncompressed encoding is a one-byte prefix followed by the 64 bytes of the X and Y
        // coordinates; only those 64 bytes are hashed.
        byte[] pubBytes = key.getPubKeyPoint().getEncoded(false);
        return HashUtil.sha3omit12(Arrays.copyOfRange(pubBytes, 1, pubBytes.length));
    }


    @Override
    protected Class<TronTransaction> getTransactionClass() {
        return TronTransaction.class;
    }


    @Override
    public AppCursor<TronTransaction> getTransactions(CoinType otherType) {
        // If the coin type is the same just return transactions from the database
        if (mCoinType.equals(otherType)) {
            return getTransactions();
        }

        // For a TRC10 token, the whole stored history is scanned newest first by _ts, and each
        // transaction touching that token is wrapped as a TRC10Transaction view.
        if (otherType instanceof  TRC10Token) {
            // for TRC10 Token need only find transations with that trc10 value

            ImmutableList.Builder<TronTransaction> builder = ImmutableList.builder();

            for (TronTransaction tx : getDbTransactions().find(FindOptions.sort("_ts", SortOrder.Descending))) {
                if (tx.containsCoinType((TRC10Token) otherType)) {

                    TRC10Transaction transaction = new TRC10Transaction(this, otherType, tx);
                    builder.add(transaction);
                }
            }

            // The cursor runs over an in-memory list built here, so it reflects the database at
            // the moment of the call.
            return new AppCursor(builder.build());
        }

        // Any other type, including a TRX coin type different from mCoinType, is rejected.
        throw new UnsupportedCoinTypeException("Wallet with id " + getId() +
                " and coin type " + mCoinType.getId() +
                " does not support type" + otherType.getId());
    }


    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        // Only Tron account info is applied and stored, but the BALANCE loading check runs for
        // every status, including ones without Tron info.
        if (status.getAccountInfo() instanceof TronAccountInfo) {
            log.info("new address status {}", status);
            TronAccountInfo info = (TronAccountInfo) status.getAccountInfo();
            onTronAccountInfo(info);

            // keep the latest info
            setProperty(KEY_ACCOUNT_INFO, info);
        }
        checkLoading(AccountAbstractWallet.LoadingType.BALANCE);
    }


    /**
     * Applies new account info. It saves the balance, or clears balances when none is given, then
     * notifies each listener on that listener's own executor and starts a history fetch. Info
     * equal to latestInfo is skipped entirely, so repeated identical updates do no work and send
     * no notifications.
     */
    private void onTronAccountInfo(final TronAccountInfo info) {
        // no need to update anything if the info is the same as what we have
        if (latestInfo != null && latestInfo.equals(info)) {
            return;
        }

        latestInfo = info;

        if (info.getBalance() != null) {
            Value balance = mCoinType.value(info.getBalance().longValue());
            saveBalance(balance);
            log.info("new balance {} for {}", balance.toFriendlyString(), getReceiveAddress());
        }
        else {
            // A null balance clears the stored balances rather than saving zero.
            clearBalances();
        }

        // notify the listeners about the new balance
        for (ListenerRegistration<WalletAccountEventListener> registration : listeners) {
            registration.executor.execute( new Runnable() {
                @Override
                public void run() {
                        registration.listener.onNewBalance(TronWallet.this);
                        registration.listener.onWalletChanged(TronWallet.this);
                }
            });
        }

        // fetch the transactions next
        AccountStatus status = new AccountStatus( getProperty("txStatus", String.class, null));
        fetchTransactions(status);
    }

    @Override
    public void onTransactionHistory(List<TronTransaction> transactions, Object meta) {
        log.info("transaction history received {}", transactions.size());

        for (TronTransaction transaction : transactions) {
            onTransactionUpdate(transaction, null);
        }

        // get the status to prefetch
        AccountStatus status = (AccountStatus) meta;
        if (status.getStatus() != null && mConnection != null) {
            setProperty("txStatus", status.getStatus());
            mConnection.getHistoryTx(status, this);
        }

        queueOnWalletChanged();

        // done loading all transactions
        checkLoading(AccountAbstractWallet.LoadingType.TRANSACTIONS);
    }


    @Override
    public void onTransactionUpdate(TronTransaction transaction, @Nullable JSONObject extra) {
        TronTransaction tx = getTransaction(transaction.getHashAsString());
        if (tx != null) {
            if (tx.txInfo == null || tx.txInfo.getId() == null) {
                // not a tx info in this one... maybe a new transaction
                if (transaction.txInfo != null && transaction.txInfo.getId() != null) {
                    getDbTransactions().update(
                            ObjectFilters.eq("_hash", tx.getHashAsString()),
                            transaction);
                }
                else if (mConnection != null && transaction.getTimestamp() > 1546306074L) {
                    // go fetch the info
                    mConnection.getTransactionInfo(transaction, this);
                }
            }
        }
        else {
            getDbTransactions().insert(transaction);

            if (transaction.txInfo == null || transaction.txInfo.getId() == null) {
                // not a tx info in this one... so we should try and fetch from server
                if (transaction.getTimestamp() > 1546306074L && mConnection != null) {
                    // go fetch the info
                    mConnection.getTransactionInfo(transaction, this);
                }
            }

            // Queued only for newly inserted transactions, not when a known one gets its info.
            queueOnTransactionConfidenceChanged(transaction);
        }
    }


    @Override
    public void onTransactionBroadcast(TronTransaction transaction) {
        // A broadcast transaction goes through the same merge, so it is stored and its info fetch
        // starts right away.
        onTransactionUpdate(transaction, null);
    }


    @Override
    public Value getBalance(CoinType type) {
        // if the coin types match return the balance
        if (mCoinType.equals(type)) {
            return super.getBalance(type);
        }

        if (latestInfo != null) {
            for (AssetV2 asset : latestInfo.getAssetV2()) {
                if (asset.getKey().equalsIgnoreCase( ((TRC10Token) type).tronAsset.getId())) {
                    return type.value(asset.getValue().longValue());
                }
            }
        }

        return type.zeroCoin();
    }

    @Override
    public Value getUnlockedBalance() {
        return null;
    }


    @Override
    public void resetAccount() {
        // The cached account info is also removed, so setWallet cannot replay old data after a
        // reset.
        super.resetAccount();
        removeProperty(KEY_ACCOUNT_INFO);
    }


    /**
     * Broadcast a transaction through the current connection.
     *
     * @param tx The transaction to be broadcasted
     * @return The result of the broadcast
     */
    @Override
    public AppResult<TronTransaction> broadcastTxSync(TronTransaction tx) {
        if (isConnected()) {
            // Hex-encoding the raw bytes is skipped when info logging is off.
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTx()));
            }
            // On success the tx is stored through onTransactionBroadcast, on failure
            // onTransactionBroadcastError runs, and the connection's result is returned in both
            // cases.
            AppResult result = mConnection.broadcastTxSync(tx);
            if (result.isSuccess()) {
                onTransactionBroadcast(tx);
            }
            else {
                onTransactionBroadcastError(tx);
            }
            return result;
        } else {
            // With no connection, a failed result is returned instead of an exception being
            // thrown.
            return new AppResult( new TransactionBroadcastException("No connection available"));
        }
    }


    @Override
    public SendRequest getEmptyWalletRequest(TronAddress destination, byte[] contractData)
            throws WalletAccountException {
        try {
            return TronSendRequest.empty(this, destination);
        }
        catch (IOException | JSONException e) {
            throw new WalletAccountException("error building tron send request");
        }
    }


    @Override
    public SendRequest getSendToRequest(TronAddress destination, Value amount, byte[] contractData) throws WalletAccountException {
        try {
            return TronSendRequest.to(this, destination, amount);
        }
        catch (IOException | JSONException e) {
            throw new WalletAccountException("error building tron send request");
        }
    }


    @Override
    public @Nullable
    SendRequest generateSendRequest(CoinType sourceType,
                                    TronAddress destination,
                                    Value amount,
                                    boolean emptyWallet,
                                    byte[] contractData,
                                    TxMessage message) throws WalletAccountException {
        // TRX sends are either emptying or a fixed amount. TRC10 sends build a token transfer. Any
        // other source type returns null.
        if (mCoinType.equals(sourceType)) {
            if (emptyWallet) {
                return getEmptyWalletRequest(destination, contractData);
            }
            else {
                return getSendToRequest(destination, amount, contractData);
            }
        }
        else if (sourceType instanceof TRC10Token) {
            // when emptying the wallet send the whole token balance
            if (emptyWallet) {
                // Emptying replaces the caller's amount with the whole token balance from
                // getBalance.
                amount = getBalance(sourceType) ;
            }

            try {
                return TronSendRequest.trc10Transfer(this, destination, amount, (TRC10Token) sourceType);
            }
            catch (IOException | JSONException e) {
                throw new WalletAccountException("error building tcr10 tranfer");
            }
        }

        return null;
    }


    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        if (mConnection == null) throw new WalletAccountException("No connection available");

        checkSendRequest(request);

        request.setCompleted(true);

        // See if we need to sign the transaction
        if (request.signTransaction) {
            signTransaction(request);
        }
    }


    /**
     * Returns the request cast to TronSendRequest, or throws with both class names.
     */
    private TronSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        if (!(request instanceof TronSendRequest)) {
            throw new WalletAccountException("incompatible request" + request.getClass().getName()
            + ", expected " + TronSendRequest.class.getName());
        }

        return (TronSendRequest) request;
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");

        TronSendRequest tronSendRequest = checkSendRequest(request);

        TronTransaction tronTransaction = Preconditions.checkNotNull(tronSendRequest.getTx());
        byte[] privKey;
        if (mKeys.isEncrypted()) {
            com.google.common.base.Preconditions.checkArgument(request.aesKey != null,
                    "Wallet is encrypted but no decryption key provided");
            privKey = mKeys.toDecrypted(request.aesKey).getAccountPrivateKey();
        } else {
            privKey = mKeys.getAccountPrivateKey();
        }

        Protocol.Transaction tx = tronTransaction.getOriginalTx();

        // Only raw_data is signed, so the signature list itself lies outside the signed bytes.
        byte[] txBytes = tx.getRawData().toByteArray();

        byte[] hash =  Sha256Hash.hash(txBytes);

        com.evrevia.core.coins.eth.crypto.ECKey key =
                com.evrevia.core.coins.eth.crypto.ECKey.fromPrivate(privKey).decompress();

        com.evrevia.core.coins.eth.crypto.ECKey.ECDSASignature signature = key.sign( hash );

        try {
            // The request's transaction is replaced rather than changed in place; the rebuilt
            // protobuf adds this signature after any existing ones.
            tronSendRequest.setTransaction(new TronTransaction(this, tx.toBuilder()
                    .addSignature(ByteString.copyFrom( signature.toByteArray() )).build()));
        }
        catch (IOException | JSONException e) {
            throw new WalletAccountException("error signing tron transaction");
        }
    }


    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        super.onConnection(blockchainConnection);
        AccountStatus status = new AccountStatus( getProperty("txStatus", String.class, null));
        fetchTransactions(status);
    }

    private void fetchTransactions(@Nullable AccountStatus status) {
        // A null status becomes one built from null; without a connection nothing is requested.
        if (status == null) {
            status = new AccountStatus(null);
        }

        if (mConnection != null) {
            mConnection.getHistoryTx(status, this);
        }
    }


    @Override
    public void setWallet(@Nullable Wallet wallet) {
        super.setWallet(wallet);

        if (wallet != null) {
            // init, load the up to date info we have on the address
            TronAccountInfo info = getProperty(KEY_ACCOUNT_INFO, TronAccountInfo.class, null);
            if (info != null) {
                onTronAccountInfo(info);
            }

            // make sure the token manager for this coin type is initialized
            TronTokenManager.getInstance(getCoinType());

        }
    }

    @Override
    public void onNewBlock(BlockHeader header) {
        super.onNewBlock(header);

        if (header.getTronBlockHeader() != null) {
            // The Tron header is stored as a Nitrite Document so that getLatestTronBlockHeader can
            // map it back with the same JacksonFacade.
            JacksonFacade mapper = new JacksonFacade();
            Document blockHeaderDoc = mapper.asDocument(header.getTronBlockHeader());
            setProperty(KEY_TRON_BLOCK_HEADER, blockHeaderDoc);
        }
    }



    @Override
    public CoinType getCoinType(String coinId) throws UnsupportedCoinTypeException {
        // Only ids that resolve to a TRC10Token are returned; any other type throws.
        CoinType otherType = CoinID.typeFromId(coinId);
        if (otherType instanceof TRC10Token) {
            return otherType;
        }

        throw new UnsupportedCoinTypeException("Wallet with type " +
                mCoinType.getId() +
                " does not support type" + otherType.getId());
    }



    @Nullable
    public TronBlockHeader getLatestTronBlockHeader() {
        Document doc = getProperty(KEY_TRON_BLOCK_HEADER, Document.class, null);

        JacksonFacade mapper = new JacksonFacade();
        return mapper.asObject(doc, TronBlockHeader.class);
    }
}
