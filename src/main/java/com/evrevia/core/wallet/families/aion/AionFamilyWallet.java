/*
 * Account-style wallet for one Aion coin type. It holds Ed25519 family keys, derives its single
 * AionAddress from the account key, and turns server events into stored balance and transactions.
 * Sending runs getSendToRequest or getEmptyWalletRequest, then completeTransaction (sets the gas
 * limit, marks the request completed and may sign), then signTransaction, then broadcastTxSync
 * over mConnection. Status updates refresh the balance, which is read from a hex status string.
 * Transaction updates save each transaction and track the highest nonce sent from this address,
 * which getNonce turns into the next nonce to use.
 */
package com.evrevia.core.wallet.families.aion;

import com.evrevia.app.AppResult;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.AionServerClient;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.AccountContractEventListener;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;
import com.google.common.annotations.VisibleForTesting;

import java.math.BigInteger;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AionFamilyWallet extends AccountAbstractWallet<AccountEd25519FamilyKey,
        AionTransaction,
        AionAddress,
        AionServerClient> implements AccountBlockchainEventListener<AionTransaction>, AccountContractEventListener {
    private static final Logger log = LoggerFactory.getLogger(AionFamilyWallet.class);
    /**
     * Highest nonce seen on a transaction sent from this wallet's address, or null when none is
     * known; getNonce hands out one more than this.
     */
    private BigInteger nonce;
    /**
     * Last status string applied as the balance; an identical later status is skipped, so the
     * balance is not re-saved and listeners are not notified again.
     */
    private String mAccountStatus;

    /**
     * Constructs a wallet from the given root key.
     */
    public AionFamilyWallet(HDKeyEd25519 rootKey, CoinType coinType,
                            @Nullable KeyCrypter keyCrypter, @Nullable KeyParameter key) {
        // The wallet id comes from the root key's public key, while the address below comes from
        // the derived account key.
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountEd25519FamilyKey(rootKey, keyCrypter, key);
        mAddress = new AionAddress(coinType, mKeys.getAccountKey());
    }

    public AionFamilyWallet(String id, AccountEd25519FamilyKey keys, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = Preconditions.checkNotNull(keys);
        mAddress = new AionAddress(mCoinType, mKeys.getAccountKey());
    }
    public AionFamilyWallet(AccountEd25519FamilyKey keys, CoinType coinType) {
        // The id is computed by KeyUtils from the coin type and the keys' public key, then
        // construction continues in the constructor above.
        this(KeyUtils.getPublicKeyId(coinType, keys.getPublicKey()), keys, coinType);
    }

    /**
     * Make sure all the next fields are cleared, including on inheriting classes
     */
    @Override
    public void resetAccount() {
        // Clearing the cached status makes the next status update count as new, so the balance is
        // saved again even if it is unchanged.
        mAccountStatus = null;
        super.resetAccount();
    }

    @Override
    public AppResult<AionTransaction> broadcastTxSync(AionTransaction tx) {
        // With no connection this returns a failed AppResult instead of throwing, and neither
        // broadcast callback runs.
        if (isConnected()) {
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTransaction()));
            }
            // On success onTransactionBroadcast saves the transaction and queues a wallet-changed
            // event; on failure onTransactionBroadcastError is called instead.
            AppResult<AionTransaction> result = mConnection.broadcastTxSync(tx);
            if (result.isSuccess()) {
                onTransactionBroadcast(tx);
            } else {
                onTransactionBroadcastError(tx);
            }
            return result;
        }
        return new AppResult<>(new TransactionBroadcastException("No connection available"));
    }

    @Override
    public AionTransaction getTransaction(String transactionId,
                                          @Nullable CoinType otherType) throws UnsupportedCoinTypeException {
        // A null type, or one that is not an alias of this wallet's coin type, throws, so lookups
        // only happen for this coin.
        if (otherType == null || !mCoinType.isAliasOf(otherType)) {
            throw new UnsupportedCoinTypeException("Wallet with id " + getId() + " does not support type " +
                    (otherType != null ? otherType.getId() : "null type"));
        }
        return getTransaction(transactionId);
    }


    @Override
    protected Class<AionTransaction> getTransactionClass() {
        return AionTransaction.class;

    }

    @Override
    public SendRequest getEmptyWalletRequest(AionAddress destination, byte[] contractData) {
        return AionSendRequest.emptyWallet(this, destination, contractData);
    }

    @Override
    public AionSendRequest getSendToRequest(AionAddress destination, Value amount, @Nullable byte[] contractData) {
        return AionSendRequest.to(this, destination, amount, contractData);
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        // The connection is checked first because gas estimation below asks the server.
        if (mConnection == null) throw new WalletAccount.WalletAccountException("No connection available");
        AionSendRequest ethReq = checkSendRequest(request);
        // With no caller-supplied gas limit the server estimates it into the request; otherwise
        // the given limit is applied.
        if (request.getGasLimit() == null) {
            mConnection.estimateGasSync(ethReq);
        } else {
            ethReq.updateGasLimit(request.getGasLimit());
        }
        // The completed flag must be set before signing, because signTransaction rejects requests
        // that are not completed.
        request.setCompleted(true);
        if (request.signTransaction)
            signTransaction(request);
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        // Throws IllegalArgumentException unless completeTransaction has already run on this
        // request.
        com.google.common.base.Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");
        AionSendRequest ethReq = checkSendRequest(request);
        AionTransaction tx = Preconditions.checkNotNull(ethReq.getTx());
        // The AES key from the request is passed along for use with encrypted keys.
        tx.sign(mKeys.getAccountKey(), request.aesKey);
        log.info("ethereum tx signed");
    }

    private AionSendRequest checkSendRequest(SendRequest request) throws WalletAccount.WalletAccountException {
        // Requests of any other SendRequest type are rejected with a WalletAccountException
        // instead of failing later with a ClassCastException.
        if (!(request instanceof AionSendRequest)) {
            throw new WalletAccount.WalletAccountException("Incompatible request " +
                    request.getClass().getName() + ", expected " +
                    AionSendRequest.class.getName());
        }
        return (AionSendRequest) request;
    }



    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        log.debug("Got a status {}", status);
        // TODO: Check if blockheight changed and stuff
        // TODO: get status at start up
        // The status holds the account balance as a hex string
        if (status.getStatus() != null && !status.getStatus().equals(mAccountStatus)) {
            // The status is parsed as base-16 once any "0x" is removed, e.g. "0x0de0b6b3a7640000"
            // becomes 1000000000000000000 base units.
            Value balance = mCoinType.value(new BigInteger(status.getStatus().replace("0x", ""), 16));
            saveBalance(balance);
            log.info("balance: " + balance);
            // TODO: Check if new transactions were added
            // TODO: Check transactions date of creation for pending
            mAccountStatus = status.getStatus();
            queueOnNewBalance();
        }
        // The first status after loading clears the loading flag and queues a single connectivity
        // notification.
        if (mIsLoading) {
            mIsLoading = false;
            queueOnConnectivity();
        }
    }

    @Override
    public void onTransactionHistory(List<AionTransaction> transactions, Object meta) {
    }

    @Override
    public void onTransactionUpdate(AionTransaction tx, @Nullable JSONObject extras) {
        if (log.isInfoEnabled()) {
            log.info("Got a new transaction {}", tx.getHashAsString());
        }
        addNewTransactionIfNeeded(tx);
    }

    @VisibleForTesting
    private void addNewTransactionIfNeeded(AionTransaction tx) {
        log.info("adding transaction to wallet");
        tx.save();
        // Only transactions whose sender's string form equals this wallet's address move the
        // nonce, and only upward: after nonces 4 and then 2, it stays 4.
        if (tx.getReceivedFrom().get(0).toString().equals(mAddress.toString())) {
            if (nonce == null || tx.getNonce().compareTo(nonce) > 0) {
                nonce = tx.getNonce();
            }
        }

        queueOnTransactionConfidenceChanged(tx);
        queueOnWalletChanged();
    }

    public BigInteger getNonce() {
        // Next nonce to use: 0 when none is known, otherwise the highest seen plus one, e.g. 4
        // gives 5.
        return nonce == null ? BigInteger.ZERO : nonce.add(BigInteger.ONE);
    }

    public void setNonce(@Nullable String nonce) {
        if (nonce == null || nonce.isEmpty()) {
            this.nonce = null;
        } else {
            // Hex with or without "0x" is accepted, e.g. "0x1a" becomes 26; null or empty clears
            // it, so getNonce returns 0.
            this.nonce = new BigInteger(nonce.replace("0x", ""), 16);
        }
    }

    @Override
    public void onTransactionBroadcast(AionTransaction transaction) {
        log.info("Transaction sent {}", transaction);
        // The transaction is persisted before the wallet-changed event is queued.
        transaction.save();
        queueOnWalletChanged();
    }

    @Override
    public void onEvent(JSONObject message) {
        // Contract events are only logged and have no other effect.
        log.error("not implemented");
    }
}
