/*
 * Manages an Ark account with a single secp256 key and the ArkAddress derived from it: it reacts
 * to server callbacks, builds, signs and broadcasts transfers, and estimates fees. A changed
 * balance in an account status triggers a history fetch. History and update callbacks save
 * transactions and notify listeners, and unconfirmed stored transactions are then sent back to the
 * connection for block data. Sending goes through generateSendRequest, completeTransaction (which
 * may rebuild the transaction for the base fee), signTransaction and broadcastTxSync. Fee
 * estimates come from a one-minute cache of the server's fee table, with the coin's default fee as
 * fallback.
 */
package com.evrevia.core.wallet.families.ark;

import com.evrevia.app.AppResult;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.ArkServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.objects.Cursor;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkWallet extends AccountAbstractWallet<AccountSecp256FamilyKey, ArkTransaction, ArkAddress, ArkServerClient> {
    private static final Logger log = LoggerFactory.getLogger(ArkWallet.class);

    /**
     * The account id is derived from the root public key through KeyUtils, the same way the last
     * constructor derives it.
     */
    public ArkWallet(DeterministicKey rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter key) {
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountSecp256FamilyKey(rootKey, keyCrypter, key);
        mAddress = new ArkAddress(coinType, mKeys.getPublicKey());
    }

    /**
     * Restores an account from a stored id and key; the address is derived again from the key.
     */
    public ArkWallet(String id, AccountSecp256FamilyKey rootKey, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = rootKey;
        mAddress = new ArkAddress(coinType, mKeys.getPublicKey());
    }

    public ArkWallet(AccountSecp256FamilyKey rootKey, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(coinType, rootKey.getPublicKey()), rootKey, coinType);
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        log.debug("Got a status {}", status);
        // The status is expected to be JSON with data.balance as a unit string, converted with
        // valueFromUnit.
        if(status.getStatus()!=null) {
            try {
                JSONObject accountInfo = new JSONObject(status.getStatus());
                if(accountInfo.has("data")) {
                    Value statusBalance = mCoinType.valueFromUnit(accountInfo.getJSONObject("data").getString("balance"));
                    // Only a changed balance is saved and announced, and it also requests history
                    // starting from the stored txPage property, default "1".
                    if (statusBalance.compareTo(getBalance()) != 0) {
                        saveBalance(statusBalance);
                        queueOnNewBalance();
                        AccountStatus newStatus = new AccountStatus(getProperty("txPage", String.class, "1"));
                        if(mConnection!=null)
                            mConnection.getHistoryTx(newStatus, this);
                    }
                }
            } catch (Exception e) {
                // Parse errors are only logged; the balance loading step is still marked below.
                log.error("error parsing address status");
            }

        }
        // BALANCE loading is marked after every status, including null or unparsable ones.
        checkLoading(LoadingType.BALANCE);
    }

    @Override
    public void onTransactionHistory(List<ArkTransaction> transactions, Object meta) {
        log.info("Got {} transactions", transactions.size());
        // Every received transaction is saved one by one, then listeners are notified once for the
        // batch.
        for(ArkTransaction tx: transactions) {
            tx.save();
        }
        queueOnWalletChanged();
        checkLoading(LoadingType.TRANSACTIONS);
        // Runs after saving so that newly stored unconfirmed transactions are included in the
        // block update request.
        fetchTransactionBlocksIfNeeded();
    }

    public void fetchTransactionBlocksIfNeeded() {
        Cursor<ArkTransaction> cursor = getUnconfirmedTransactions();
        if(cursor.totalCount()>0 && mConnection!=null) {
            mConnection.updateTransactions(cursor);
        }
    }

    public Cursor<ArkTransaction> getUnconfirmedTransactions() {
        // Unconfirmed means stored records whose _confirmed field is false.
        return getDbTransactions().find(ObjectFilters.eq("_confirmed", false));
    }

    @Override
    public void onTransactionUpdate(ArkTransaction transaction, JSONObject extra) {
        ArkTransaction dbTx = transaction;
        // The incoming object is saved as given, without merging it with a stored copy.
        dbTx.save();
        queueOnTransactionConfidenceChanged(dbTx);
    }

    @Override
    public void onTransactionBroadcast(ArkTransaction transaction) {
        log.info("Transaction sent {}", transaction);
        // Only a transaction with a hash is saved and announced; otherwise the broadcast is just
        // logged.
        if(transaction.getHashAsString()!=null) {
            onTransactionUpdate(transaction, null);
        }
        else{
            log.error("transaction hash is null");
        }
    }

    @Override
    protected Class<ArkTransaction> getTransactionClass() {
        return ArkTransaction.class;
    }

    @Override
    public AppResult<ArkTransaction> broadcastTxSync(final ArkTransaction tx) {
        if (isConnected()) {
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTx()));
            }
            // The connection's result is returned unchanged; success saves the transaction through
            // onTransactionBroadcast, failure hands it to onTransactionBroadcastError.
            AppResult<ArkTransaction> result = mConnection.broadcastTxSync(tx);
            if(result.isSuccess()) {
                onTransactionBroadcast(tx);
            }else{
                onTransactionBroadcastError(tx);
            }
            return result;
        } else {
            return new AppResult<ArkTransaction>(new TransactionBroadcastException("No connection available"));
        }
    }

    @Override
    public SendRequest getEmptyWalletRequest(ArkAddress destination, byte[] contractData) throws WalletAccountException {
        // Both legacy factories always throw; generateSendRequest is the path that builds Ark
        // requests.
        throw new WalletAccountException("Deprecated method for this coin type.");
    }

    @Override
    public SendRequest getSendToRequest(ArkAddress destination, Value amount, byte[] contractData) throws WalletAccountException {
        throw new WalletAccountException("Deprecated method for this coin type.");
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        // A connection is required before completion, even though the steps below run locally.
        if (mConnection == null) {
            throw new WalletAccountException("No connection available");
        }

        ArkSendRequest arkReq = checkSendRequest(request);

        // With a base fee set, the transaction is rebuilt for it, which can fail with insufficient
        // funds if the balance no longer covers amount plus fee.
        if (request.getBaseFee() != null) {
            arkReq.updateWithNewBaseFee();
        }
        checkSendRequest(request);
        // Marked completed before signing because signTransaction rejects requests that are not
        // completed.
        request.setCompleted(true);
        if (request.signTransaction) {
            signTransaction(request);
        }
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");
        ArkSendRequest arkSendRequest = checkSendRequest(request);
        ArkTransaction tx = Preconditions.checkNotNull(arkSendRequest.getTx());
        // The sender public key must be set on the builder before toBytes, so the signed bytes
        // include it.
        tx.getOrigTx().transaction.senderPublicKey = Hex.toHexString(mKeys.getPublicKey());
        byte[] txBytes = tx.getOrigTx().transaction.toBytes();

        final DeterministicKey key;
        // An encrypted key needs request.aesKey, and a decrypted copy of the keys is used for this
        // signature only.
        if (mKeys.isEncrypted()) {
            com.google.common.base.Preconditions.checkArgument(request.aesKey != null,
                    "Wallet is encrypted but no decryption key provided");
            key = mKeys.toDecrypted(request.aesKey).getAccountKey();
        } else {
            key = mKeys.getAccountKey();
        }
        // The signature is ECDSA over the SHA-256 of the serialized bytes, DER-encoded and
        // hex-encoded; setSignature then stores it and recomputes the id.
        String sig = com.evrevia.core.coins.ark.arkecosystem.crypto.encoding.Hex.encode(key.sign(Sha256Hash.of(txBytes)).encodeToDER());
        try {
            tx.setSignature(sig);
        } catch (JSONException | AddressMalformedException e) {
            throw new WalletAccountException(e);
        }
    }

    private ArkSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        // Every request-handling method here goes through this cast check, which fails with the
        // actual and expected class names.
        if (request instanceof ArkSendRequest) {
            return (ArkSendRequest) request;
        } else {
            throw new WalletAccountException(
                    "incompatible request" + request.getClass().getName() +
                            ", expected " + ArkSendRequest.class.getName());
        }
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        // After the base class sets up the connection, the stored history page is fetched and
        // block data is requested for pending transactions.
        super.onConnection(blockchainConnection);
        fetchTransactions();
        fetchTransactionBlocksIfNeeded();
    }

    private void fetchTransactions() {
        // The history page comes from the txPage property, defaulting to "1".
        AccountStatus status = new AccountStatus(getProperty("txPage", String.class, "1"));

        if (status == null) {
            status = new AccountStatus(getProperty("txPage", String.class, "1"));
        }

        if(mConnection!=null)
            mConnection.getHistoryTx(status, this);
    }

    @Override
    public SendRequest generateSendRequest(CoinType sourceType, ArkAddress destination, Value amount, boolean emptyWallet, byte[] contractData, TxMessage message) throws WalletAccountException {
        // Both factories use the coin's default fee; AddressMalformedException is rethrown as
        // WalletAccountException with a fixed message and no cause.
        try {
            if (emptyWallet) {
                return ArkSendRequest.empty(this, destination, contractData, message);
            } else {
                return ArkSendRequest.to(this, destination, amount, contractData, message);
            }
        }
        catch (AddressMalformedException ame) {
            throw new WalletAccountException("error generating send request");
        }
    }

    @Override
    public void estimateFee(FeePriority feePriority, FeeEstimationListener feeEstimationListener) {
        // Runs on sExecutor, so the listener is called from that thread and not from the caller's.
        sExecutor.execute(() -> {
            Value fee = null;
            try {
                // Loaded through the cache keyed by coin id, so repeated estimates within a minute
                // reuse one server response.
                JSONObject json = feeCache.get(mCoinType.getId());
                JSONArray feesArray = json.getJSONArray("data");
                String feeRaw = null;

                // Only the first entry whose type is 0 is used: LOW maps to min, NORMAL to avg,
                // and HIGH or any other priority to max.
                for (int i=0;i<feesArray.length();i++) {
                    JSONObject typedFee = feesArray.getJSONObject(i);
                    if(typedFee.optInt("type", -1)!=0) continue;
                    switch(feePriority) {
                        case LOW:
                            feeRaw = typedFee.getString("min");
                            break;
                        case NORMAL:
                            feeRaw = typedFee.getString("avg");
                            break;
                        default:
                        case HIGH:
                            feeRaw = typedFee.getString("max");
                            break;
                    }
                    break;
                }
                // With no type-0 entry, or any exception while loading or reading the table, the
                // coin's default fee is reported instead.
                if(feeRaw!=null) {
                    fee = mCoinType.valueFromUnit(feeRaw);
                    feeEstimationListener.onFeeEstimation(feePriority, new AppResult<Value>(fee));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            fee = mCoinType.getFeeValue();

            feeEstimationListener.onFeeEstimation(feePriority,
                    new AppResult<Value>(fee));

        });
    }

    /**
     * Entries expire one minute after being written; a load that throws stores nothing, so the
     * next get tries the server again.
     */
    private LoadingCache<String, JSONObject> feeCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES) // invalidate every minute
            .build(
                    new CacheLoader<String, JSONObject>() {
                        @Override
                        public JSONObject load(String coinId) throws Exception {
                            // Without a connection the load throws, so the get fails and
                            // estimateFee falls back to the default fee.
                            if (mConnection != null) {
                                try {
                                    return mConnection.getFees();
                                } catch (Exception e) {
                                    log.error("error fetching fees");
                                    throw e;
                                }
                            }
                            throw new Exception("Couldn't fetch fees");
                        }
                    });
}
