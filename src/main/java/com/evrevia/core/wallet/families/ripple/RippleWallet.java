/*
 * Manages a single-address Ripple account backed by a secp256k1 key. It syncs balance, sequence
 * and transaction history from a server connection, and it builds, signs and broadcasts payments.
 * On connection it requests balance and history, and the server answers through the listener
 * callbacks, which persist transactions and queue change notifications before marking the matching
 * loading step done. The sequence from the latest status is stored as a property and exposed
 * through getSequence. Sending takes a RippleSendRequest through completeTransaction, which may
 * also sign, then signTransaction, which signs with a decrypted key, and finally broadcastTxSync.
 */
package com.evrevia.core.wallet.families.ripple;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.RippleServerClient;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RippleWallet extends AccountAbstractWallet<AccountSecp256FamilyKey, RippleTransaction, RippleAddress, RippleServerClient> implements AccountBlockchainEventListener<RippleTransaction> {
    private static final Logger log = LoggerFactory.getLogger(RippleWallet.class);
    /**
     * Property name under which the latest account sequence is stored as a string.
     */
    private final String KEY_SEQUENCE = "sequence";

    public RippleWallet(DeterministicKey rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter aesKey) {
        // The account ID and the address both derive from the root key's public key.
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountSecp256FamilyKey(rootKey, keyCrypter, aesKey);
        mAddress = new RippleAddress(coinType, mKeys.getPublicKey());
    }

    public RippleWallet(String publicKeyId, AccountSecp256FamilyKey managedKey, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), publicKeyId);

        mKeys = managedKey;
        mAddress = new RippleAddress(coinType, mKeys.getPublicKey());
    }

    public RippleWallet(AccountSecp256FamilyKey managedKey, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(coinType, managedKey.getPublicKey()), managedKey, coinType);
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        log.info("Got a status {}", status);
        if (status != null) {
            try {
                JSONObject jsonStatus = new JSONObject(status.getStatus());
                // Balance is parsed as a long of base units; a missing or non-numeric value lands
                // in the catch and leaves both balance and sequence unchanged.
                Value newBalance = mCoinType.value(Long.valueOf(jsonStatus.getString("Balance")));
                // Saves and notifies only on a change, so identical status updates don't fire
                // repeated balance events.
                if(!getRealBalance(mCoinType).equals(newBalance)) {
                    saveBalance(newBalance);
                    queueOnNewBalance();
                }
                // A missing Sequence is stored as "0".
                setProperty(KEY_SEQUENCE, jsonStatus.optString("Sequence", "0"));

            }  catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }

        }
        // Runs even for a null status or a failed parse, so balance loading is still marked done.
        checkLoading(LoadingType.BALANCE);
    }

    @Override
    public void onTransactionHistory(List<RippleTransaction> transactionsResult, Object extra) {
        // Each transaction is saved individually, and one wallet-changed event follows the whole
        // batch.
        for (RippleTransaction tx : transactionsResult){
            tx.save();

        }
        queueOnWalletChanged();
        checkLoading(LoadingType.TRANSACTIONS);
    }

    @Override
    public void onTransactionUpdate(RippleTransaction transaction, JSONObject extra) {
        transaction.save();
        queueOnTransactionConfidenceChanged(transaction);
        queueOnWalletChanged();
    }

    @Override
    public void onTransactionBroadcast(RippleTransaction transaction) {
        log.info("Transaction sent {}", transaction.getHashAsString());
        // Treats a broadcast as an update so the sent transaction is saved and listeners are
        // notified right away.
        onTransactionUpdate(transaction, null);
    }

    @Override
    protected Class<RippleTransaction> getTransactionClass() {
        return RippleTransaction.class;
    }

    @Override
    public void resetAccount() {
        // Clears stored transactions before the base reset.
        getDbTransactions().remove(ObjectFilters.ALL);
        super.resetAccount();
    }

    @Override
    public AppResult<RippleTransaction> broadcastTxSync(RippleTransaction transaction) {
        // Without a connection it returns a failed result instead of throwing.
        if (isConnected()) {
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(transaction.getRawTx()));
            }
            AppResult<RippleTransaction> result = mConnection.broadcastTxSync(transaction);
            // Runs the success or error callback before the result is returned to the caller.
            if (result.isSuccess()){
                onTransactionBroadcast(transaction);
            }else {
                onTransactionBroadcastError(transaction);
            }
            return result;
        }
        return new AppResult<RippleTransaction>(new TransactionBroadcastException("No connection available"));
    }

    @Override
    public SendRequest getEmptyWalletRequest(RippleAddress destination, byte[] contractData) throws WalletAccountException {
        return RippleSendRequest.empty(this, destination, contractData);
    }

    @Override
    public SendRequest getSendToRequest(RippleAddress destination, Value amount, byte[] invoiceId) throws WalletAccountException {
        return RippleSendRequest.to(this, destination, amount, invoiceId);
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        // Fails before the request is marked completed.
        if (mConnection == null) {
            throw new WalletAccount.WalletAccountException("No connection available");
        }
        RippleSendRequest req = checkSendRequest(request);
        req.setCompleted(true);
        // Signing is optional here; an unsigned request can be signed later through
        // signTransaction, which needs the completed flag set above.
        if(req.signTransaction)
            signTransaction(req);
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");
        RippleSendRequest req = checkSendRequest(request);
        RippleTransaction tx = Preconditions.checkNotNull(req.getTx());
        // Tag and invoice are set before signing because sign serializes them into the signed
        // bytes.
        tx.setDestinationTag(req.destinationTag);
        tx.setInvoiceID(req.invoiceID);
        AccountSecp256FamilyKey signingKey = mKeys;
        // An encrypted key needs the request's AES key, and signing uses the key returned by
        // toDecrypted.
        if(mKeys.isEncrypted()) {
            Preconditions.checkArgument(req.aesKey != null,
                    "Wallet is encrypted but no decryption key provided");
            signingKey = signingKey.toDecrypted(req.aesKey);
        }
        try {
            tx.sign(signingKey.getAccountKey());
        } catch (IOException e) {
            // The IOException is rethrown as a WalletAccountException without attaching the
            // original cause.
            throw new WalletAccountException("error signing transaction");
        }finally {
            // Drops the local reference to the decrypted key whether signing succeeded or failed.
            signingKey = null;
        }

    }

    /**
     * Rejects other SendRequest kinds with a message naming both classes.
     */
    private RippleSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        if (request instanceof RippleSendRequest){
            return (RippleSendRequest) request;
        }else{
            throw new WalletAccountException("incompatible request" + request.getClass().getName() + ", expected " + RippleSendRequest.class.getName());
        }
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        super.onConnection(blockchainConnection);
        // Balance and history are requested again on every new connection.
        fetchBalance();
        fetchTransactions();

    }

    private void fetchBalance() {
        if (mConnection != null) {
            mConnection.fetchBalance();
        }
    }

    private void fetchTransactions() {
        if (mConnection != null) {
            // Passes this wallet as the listener for the history reply.
            mConnection.getHistoryTx(null, this);
        }
    }
    public BigInteger getSequence(){
        // Defaults to 0 until an account status has been stored.
        return new BigInteger(getProperty(KEY_SEQUENCE, String.class, "0"));
    }

    @Override
    public BigInteger getDestinationTag(String hash){
        // Looks up the stored transaction by hash; the returned tag is null when that transaction
        // carried none.
        RippleTransaction tx = getTransaction(hash);
        return tx.getDestinationTag();
    }
}
