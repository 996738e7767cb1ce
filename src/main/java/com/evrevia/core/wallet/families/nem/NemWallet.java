/*
 * Runs an account-based wallet for a NEM-family coin, keyed by an Ed25519 key, that tracks the
 * native balance plus balances of other mosaics. Server callbacks drive its state: a changed
 * account status is parsed as a JSON array of mosaic balances, and then paged history fetching
 * starts, with each page saved and followed by another request anchored on the last hash while its
 * last transaction is new. Queries for a mosaic coin type filter the stored NEM transactions for
 * transfers of that mosaic and wrap them as MosaicTransaction. Sending goes through
 * NemSendRequest: generateSendRequest builds it, completeTransaction marks it complete, and
 * signing needs that completed flag.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.app.AppResult;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.NemServerClient;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NemWallet extends
        AccountAbstractWallet<AccountEd25519FamilyKey, NemTransaction, NemAddress, NemServerClient> implements
        AccountBlockchainEventListener<NemTransaction> {
    private static final Logger log = LoggerFactory.getLogger(NemWallet.class);
    /**
     * Raw status string last processed; identical repeats are skipped, and resetAccount clears it
     * so the next status is handled again.
     */
    private String mAccountStatus;

    /**
     * Mosaic id derived from the wallet's coin type; balance entries with this id feed the
     * wallet's own balance, all others are routed to per-mosaic coin types.
     */
    public NemMosaicId defaultMosaicId;

    /**
     * The id comes from the root public key, the root key is wrapped together with the crypter and
     * AES key, and the address is built from the wrapped key's public key; a malformed address
     * becomes an unchecked exception.
     */
    public NemWallet(HDKeyEd25519 rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter key) {
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountEd25519FamilyKey(rootKey, keyCrypter, key);
        try {
            mAddress = new NemAddress(coinType, mKeys.getPublicKey());
        } catch (AddressMalformedException e) {
            throw new RuntimeException(e);
        }
        defaultMosaicId = NemMosaicId.fromCoinType(coinType);
    }

    /**
     * Uses the given id and an already wrapped key; coinType is null-checked before the superclass
     * sees it.
     */
    public NemWallet(String id, AccountEd25519FamilyKey rootKey, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = rootKey;
        try {
            mAddress = new NemAddress(coinType, mKeys.getPublicKey());
        } catch (AddressMalformedException e) {
            throw new RuntimeException(e);
        }
        defaultMosaicId = NemMosaicId.fromCoinType(coinType);
    }

    /**
     * Derives the id from the wrapped key's public key and delegates to the id-taking constructor.
     */
    public NemWallet(AccountEd25519FamilyKey rootKey, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(coinType, rootKey.getPublicKey()), rootKey, coinType);
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        log.debug("Got a status {}", status);
        // A null or unchanged status skips parsing and the history fetch, but checkLoading below
        // still runs, so balance loading completes either way.
        if (status.getStatus() == null ||
                status.getStatus().equals(mAccountStatus)) {
            // nothing new
        } else {
            try {
                onNewBalance(status.getStatus());
                setProperty("balance", status.getStatus());
            } catch (JSONException e) {
                // Parse failures are only logged; mAccountStatus is still updated below, so the
                // same string is not parsed again until the status changes or the account is
                // reset.
                log.error("error reading balances");
            }
            mAccountStatus = status.getStatus();
            queueOnNewBalance();
            // History is refetched only when the status string changed.
            fetchTransactions();
        }

        checkLoading(LoadingType.BALANCE);
    }

    /**
     * Expects a JSON array of objects, each with a quantity string in base units and a mosaicId
     * object. For example, an entry with quantity "5000000" and the default mosaic id saves
     * mCoinType.value(5000000) as the wallet balance.
     */
    public void onNewBalance(String status) throws JSONException {
        JSONArray mosaicBalances = new JSONArray(status);
        for (int i = 0; i < mosaicBalances.length(); i++) {
            JSONObject balance = mosaicBalances.getJSONObject(i);
            String quantity = balance.optString("quantity");
            JSONObject mId = balance.getJSONObject("mosaicId");
            NemMosaicId mosaicId = new NemMosaicId(mId);
            if (mosaicId.equals(defaultMosaicId)) {
                saveBalance(mCoinType.value(new BigInteger(quantity)));
                log.info("balance: " + balance);
            } else {
                String coinTypeId = mosaicId.getCoinTypeId(mCoinType);
                // For a mosaic with no registered coin type, its definition is requested from the
                // server with this wallet as callback.
                if (!CoinID.hasCoinType(coinTypeId) && mConnection != null) {
                    log.info("coinType not available " + coinTypeId);
                    mConnection.getMosaics(mosaicId, this);
                }
                // Checked again after the request: the balance is saved only if the coin type is
                // registered by this point, otherwise this entry is skipped for the current
                // status.
                if (CoinID.hasCoinType(coinTypeId)) {
                    CoinType mosaic = CoinID.typeFromId(coinTypeId);
                    saveBalance(mosaic, mosaic.value(new BigInteger(quantity)));
                }
            }
            // Runs once per array entry, not once per call.
            queueOnNewBalance();
        }

    }

    /**
     * Saves each transaction and requests definitions for unknown mosaics. isNew is overwritten on
     * every iteration, so only the last transaction of the page decides whether another page is
     * requested, anchored on that transaction's hash. An empty list leaves lastTx null and isNew
     * false, so paging stops.
     */
    @Override
    public void onTransactionHistory(List<NemTransaction> historyTxes, Object status) {
        NemTransaction lastTx = null;
        boolean isNew = false;
        for (NemTransaction transaction : historyTxes) {
            //look for mosaic transfers asking the mosaic service
            for (NemMosaicId mosaicId : transaction.mosaicTransfers.keySet()) {
                String coinTypeId = mosaicId.getCoinTypeId(mCoinType);
                if (!CoinID.hasCoinType(coinTypeId) && mConnection != null) {
                    log.info("coinType not available " + coinTypeId);
                    mConnection.getMosaics(mosaicId, this);
                }
            }
            lastTx = transaction;
            isNew = transaction.isNew();
            transaction.save();
        }
        if (isNew && mConnection != null) {
            AccountStatus moreStatus = new AccountStatus(lastTx.getHashAsString());
            mConnection.getHistoryTx(moreStatus, this);
        }

        queueOnWalletChanged();
        checkLoading(LoadingType.TRANSACTIONS);
    }

    @Override
    public void onTransactionUpdate(NemTransaction transaction, JSONObject extra) {
        transaction.save();
        queueOnTransactionConfidenceChanged(transaction);
        queueOnWalletChanged();

    }

    @Override
    public void onTransactionBroadcast(NemTransaction transaction) {

        transaction.save();

    }

    @Override
    protected Class<NemTransaction> getTransactionClass() {
        return NemTransaction.class;
    }


    @Override
    public void resetAccount() {
        mAccountStatus = null;
        super.resetAccount();
    }

    @Override
    public AppResult<NemTransaction> broadcastTxSync(NemTransaction tx) {
        try {
            NemTransaction nemTx = new NemTransaction(this, tx.getCoinType(), tx.getTransaction().toJson(true));

            if (isConnected()) {
                if (log.isInfoEnabled()) {
                    log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTx()));
                }
                AppResult<NemTransaction> result = mConnection.broadcastTxSync(tx);
                if (result.isSuccess()) {
                    onTransactionBroadcast(nemTx);
                    return result;
                } else {
                    onTransactionBroadcastError(nemTx);
                    return result;
                }
            } else {
                return new AppResult<NemTransaction>(new TransactionBroadcastException("No connection available"));
            }
        } catch (JSONException | AddressMalformedException e) {
            log.error("wrong transaction format", e);
            return new AppResult<>(new TransactionBroadcastException("Wrong transaction format"));
        }
    }

    @Override
    public SendRequest getEmptyWalletRequest(NemAddress destination, byte[] contractData) throws WalletAccountException {
        throw new WalletAccountException(
                "Deprecated method for this coin type.");
    }

    @Override
    public SendRequest getSendToRequest(NemAddress destination, Value amount, byte[] contractData) throws WalletAccountException {
        throw new WalletAccountException(
                "Deprecated method for this coin type.");
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        if (mConnection == null) {
            throw new WalletAccountException("No connection available");
        }
        checkSendRequest(request);
        request.setCompleted(true);
        if (request.signTransaction) {
            signTransaction(request);
        }
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");

        NemSendRequest nemRequest = checkSendRequest(request);
        NemTransaction tx = Preconditions.checkNotNull(nemRequest.getTx());
        // Signing uses a decrypted copy when the wallet is encrypted, leaving mKeys itself as it
        // was.
        AccountEd25519FamilyKey tempKey = mKeys;

        if (mKeys.isEncrypted()) {
            Preconditions.checkArgument(request.aesKey != null, "Wallet is encrypted but no decryption key provided");

            tempKey = mKeys.toDecrypted(request.aesKey);
        }
        tx.sign(tempKey);
    }

    /**
     * Casts to NemSendRequest, or throws naming the actual and expected classes.
     */
    private NemSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        if (request instanceof NemSendRequest) {
            return (NemSendRequest) request;
        }
        throw new WalletAccountException(
                "incompatible request" + request.getClass().getName() + ", expected " + NemSendRequest.class.getName());
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        super.onConnection(blockchainConnection);
    }

    private void fetchTransactions() {
        if (mConnection != null) {
            // A null hash asks for the first page; onTransactionHistory then continues paging from
            // the hashes it receives.
            mConnection.getHistoryTx(new AccountStatus(null), this);
        }
    }

    @Override
    public CoinType getCoinType(String coinId) throws UnsupportedCoinTypeException {
        // Accepts only Mosaic coin types; any other resolved type throws.
        CoinType otherType = CoinID.typeFromId(coinId);
        if (!(otherType instanceof Mosaic)) {
            throw new UnsupportedCoinTypeException(
                    "Wallet with type " + mCoinType.getId() + " does not support type" + otherType.getId());
        }
        return otherType;
    }


    @Override
    public NemTransaction getTransaction(String transactionId, CoinType otherType) throws UnsupportedCoinTypeException {
        if (otherType instanceof Mosaic) {
            try {
                NemTransaction tx = getTransaction(transactionId);
                if (tx.hasMosaicTransfers((Mosaic) otherType)) return new MosaicTransaction(this, otherType, tx);
            } catch (Exception e) {
                //it's not a mosaic tx
                throw new UnsupportedCoinTypeException(
                        "Transaction has no Mosaic Transfers for type " + otherType.getId() + " in wallet id " + getId());
            }
        }
        if (otherType != null && mCoinType.isAliasOf(otherType)) return getTransaction(transactionId);
        throw new UnsupportedCoinTypeException(
                "Wallet with id " + getId() + " does not support type " + (otherType != null ? otherType.getId() : "null type"));
    }

    @Override
    public AppCursor<NemTransaction> getTransactions(CoinType otherType) {

        // The wallet's own coin type returns the full transaction list.
        if (mCoinType.equals(otherType)) return getTransactions();
        if (otherType instanceof Mosaic) {
            ImmutableList.Builder<NemTransaction> builder = ImmutableList.builder();
            // Scans every stored transaction, newest first by _ts, keeping only those with
            // transfers of this mosaic; conversion failures are logged and that transaction is
            // dropped from the result.
            for (NemTransaction tx : getDbTransactions().find(FindOptions.sort("_ts", SortOrder.Descending))) {
                if (tx.hasMosaicTransfers((Mosaic) otherType)) {
                    try {
                        builder.add(new MosaicTransaction(this, otherType, tx));
                    } catch (JSONException | AddressMalformedException e) {
                        log.error("error converting nem tx to mosaic tx");
                    }
                }
            }
            return new AppCursor<>(builder.build());
        }
        throw new UnsupportedCoinTypeException(
                "Wallet with id " + getId() + " does not support type" + otherType.getId());
    }

    @Override
    public SendRequest generateSendRequest(CoinType sourceType, NemAddress destination,
                                           Value amount, boolean emptyWallet, byte[] contractData,
                                           TxMessage message) throws WalletAccountException {
        if (mCoinType.equals(sourceType)) {
            if (emptyWallet)
                return NemSendRequest.to(this, destination, getBalance(),
                        new HashMap<Mosaic, Value>(),
                        message,
                        emptyWallet);
            else
                return NemSendRequest.to(this, destination, amount, new HashMap<Mosaic, Value>(), message, emptyWallet);
        } else {
            try {
                destination = (NemAddress) mCoinType.newAddress(destination.getAddress());
            } catch (AddressMalformedException e) {
                throw new RuntimeException("error creating nem address");
            }

            if(sourceType instanceof Mosaic) {
                Mosaic mosaic = (Mosaic) sourceType;
                // Mosaics with mutable supply get their supply refreshed from the server before
                // building the request; the value set may be null when no connection is open or
                // the query fails.
                if(mosaic.hasMutableSupply()) {
                    Long mosaicSupply = getMosaicSupply(mosaic.getMosaicId());
                    mosaic.setMosaicSupply(mosaicSupply);
                }
                return NemSendRequest.to(this, destination, mCoinType.value(1000000L), new HashMap<Mosaic, Value>() {{
                    put((Mosaic) sourceType, amount);
                }}, message, false);
            }
            return null;
        }
    }

    /**
     * Returns null with no connection or on an unsuccessful result; otherwise the result is cast
     * to Long.
     */
    public Long getMosaicSupply(NemMosaicId mosaicId) {
        if (mConnection == null) {
            return null;
        }
        AppResult result = mConnection.getMosaicSupply(mosaicId);
        if (result.isSuccess()) {
            return (Long) result.getResult();
        } else {
            return null;
        }
    }
}
