/*
 * Keeps a Binance-chain account wallet in step with the server and signs its transfers.
 * Account-status JSON from the server client refreshes balances and stores the sequence and
 * account number as wallet properties, and each new block header stores the chain id.
 * signTransaction later reads those three properties to build the SignData that is signed.
 * completeTransaction marks a request completed before signing, because signTransaction rejects
 * uncompleted requests. Token histories are not fetched separately; they are derived by filtering
 * the stored transactions.
 */
package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.domain.broadcast.TransactionOption;
import com.binance.dex.api.client.encoding.Crypto;
import com.binance.dex.api.client.encoding.EncodeUtils;
import com.binance.dex.api.client.encoding.message.BinanceDexTransactionMessage;
import com.binance.dex.api.client.encoding.message.MessageType;
import com.binance.dex.api.client.encoding.message.SignData;
import com.evrevia.app.AppResult;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.BinanceServerClient;
import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.evrevia.core.Preconditions.checkArgument;
import static com.evrevia.core.Preconditions.checkNotNull;

public class BinanceWallet extends
        AccountAbstractWallet<AccountSecp256FamilyKey, BinanceTransaction, BinanceAddress, BinanceServerClient>
        implements AccountBlockchainEventListener<BinanceTransaction> {
    private static final Logger log = LoggerFactory.getLogger(BinanceWallet.class);
    /**
     * Raw status string last processed; an identical status is skipped, and it is reset to null on
     * reset or reconnect so the next status is always processed.
     */
    private String mAccountStatus;
    private static final String BNB_SYMBOL = "BNB";
    /**
     * These keys name fields in the status JSON and are also the property names under which the
     * sequence, chain id and account number are stored.
     */
    public static final String KEY_BALANCES = "balances";
    public static final String KEY_SYMBOL = "symbol";
    public static final String KEY_BALANCE_FREE = "free";
    public static final String KEY_SEQUENCE = "sequence";
    public static final String KEY_CHAIN_ID = "chainId";
    public static final String KEY_ACCOUNT_NUMBER = "accountNumber";

    /**
     * The wallet id comes from the root public key, and the address from the hash of the account
     * key's public key.
     */
    public BinanceWallet(DeterministicKey rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter key) {
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountSecp256FamilyKey(rootKey, keyCrypter, key);
        mAddress = new BinanceAddress(coinType, mKeys.getAccountKey().getPubKeyHash());
    }

    public BinanceWallet(String id, AccountSecp256FamilyKey rootKey, CoinType coinType) {
        super(checkNotNull(coinType), id);
        mKeys = rootKey;
        mAddress = new BinanceAddress(coinType, mKeys.getAccountKey().getPubKeyHash());
    }

    public BinanceWallet(AccountSecp256FamilyKey rootKey, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(coinType, rootKey.getPublicKey()), rootKey, coinType);
    }

    /**
     * Stored as a decimal string, which getAccountNumber returns unparsed.
     */
    public void setAccountNumber(Integer accountNumber) {
        setProperty(KEY_ACCOUNT_NUMBER, String.valueOf(accountNumber));
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        log.debug("Got a status {}", status);

        if (status != null) {
            // A repeated status skips parsing and the history fetch, but the balance loading check
            // at the end still runs.
            if (!status.getStatus().equals(mAccountStatus)) {
                mAccountStatus = status.getStatus();
                try {
                    // If the balances array is missing, onNewBalance throws before sequence and
                    // account number are stored, yet the balance queue and history fetch below
                    // still run.
                    JSONObject accountStatus = new JSONObject(mAccountStatus);
                    onNewBalance(accountStatus);
                    // optLong yields 0 when the sequence is absent, so the stored sequence becomes
                    // "0".
                    setProperty(KEY_SEQUENCE, BigInteger.valueOf(accountStatus.optLong(KEY_SEQUENCE)).toString());
                    setAccountNumber(accountStatus.optInt(KEY_ACCOUNT_NUMBER));
                } catch (JSONException e) {
                    log.error("error reading balances");
                }
                queueOnNewBalance();
                fetchTransactions();
            }
        } else {
            // With no status no history fetch starts, so transaction loading is closed here
            // instead of in onTransactionHistory.
            checkLoading(AccountAbstractWallet.LoadingType.TRANSACTIONS);
        }
        checkLoading(AccountAbstractWallet.LoadingType.BALANCE);
    }

    /**
     * Existing balances are cleared first, so an empty array leaves the wallet with none. For
     * example, an entry with symbol "bnb" and free "1.5" matches BNB_SYMBOL and sets the native
     * balance. A token entry is saved only if getSubType resolves its symbol; other entries are
     * dropped.
     */
    public void onNewBalance(JSONObject accountStatus) throws JSONException {
        JSONArray balancesArray = accountStatus.getJSONArray(KEY_BALANCES);
        clearBalances();
        for (int i = 0; i < balancesArray.length(); ++i) {
            JSONObject balanceObject = balancesArray.getJSONObject(i);
            String assetName = balanceObject.getString(KEY_SYMBOL);
            if (assetName.equalsIgnoreCase(BNB_SYMBOL)) {
                saveBalance(mCoinType.value(balanceObject.getString(KEY_BALANCE_FREE)));
            } else {
                CoinType subType = mCoinType.getSubType(assetName);
                if (subType != null) {
                    saveBalance(subType, subType.value(balanceObject.getString(KEY_BALANCE_FREE)));
                }
            }
        }
    }

    @Override
    public void onTransactionHistory(List<BinanceTransaction> transactions, Object meta) {
        log.info("Got {} transactions", transactions.size());
        // meta is not used; an empty list saves nothing and fires no wallet-changed event.
        if (transactions.size() > 0) {
            for (BinanceTransaction tx : transactions) {
                tx.save();
            }
            queueOnWalletChanged();
        }
        checkLoading(AccountAbstractWallet.LoadingType.TRANSACTIONS);
    }

    @Override
    public void onNewBlock(BlockHeader header) {
        super.onNewBlock(header);
        // The chain id is refreshed on every block so signing uses the most recent value.
        setChainId(header.getChainId());
    }

    public void setChainId(String chainId) {
        // A null chain id is stored as an empty string.
        setProperty(KEY_CHAIN_ID, chainId != null ? chainId : "");
    }

    @Override
    public void onTransactionUpdate(BinanceTransaction transaction, JSONObject extra) {
        transaction.save();

        queueOnTransactionConfidenceChanged(transaction);
    }

    @Override
    public void onTransactionBroadcast(BinanceTransaction transaction) {
        log.info("Transaction sent {}", transaction);

        transaction.save();

        queueOnWalletChanged();
    }

    @Override
    protected Class<BinanceTransaction> getTransactionClass() {
        return BinanceTransaction.class;
    }

    @Override
    public void resetAccount() {
        super.resetAccount();
        mAccountStatus = null;
    }

    @Override
    public AppCursor<BinanceTransaction> getTransactions(CoinType otherType) {
        // The native type returns every stored transaction; a token type gets a filtered view.
        if (mCoinType.equals(otherType)) {
            return getTransactions();
        } else if (otherType instanceof BinanceToken) {
            ImmutableList.Builder<BinanceTransaction> builder = ImmutableList.builder();
            // Stored transactions are scanned newest first by _ts, and each one involving the
            // token is wrapped as an asset transaction in that order.
            for (BinanceTransaction tx : getDbTransactions().find(FindOptions.sort("_ts", SortOrder.Descending))) {
                if (tx.containsCoinType((BinanceToken) otherType)) {
                        try {
                            builder.add(new BinanceAssetTransaction(this, otherType, tx));
                        } catch (Exception skip) {
                            log.info("error converting binance asset tx {}", tx.getHashAsString());
                        }
                    }
            }
            return new AppCursor<>(builder.build());
        } else {
            throw new UnsupportedCoinTypeException("Wallet with id " + getId() + " and coin type " + mCoinType.getId() +
                    " does not support type" + otherType.getId());
        }
    }

    @Override
    public AppResult<BinanceTransaction> broadcastTxSync(final BinanceTransaction tx) {
        // Without a connection a failed result is returned instead of an exception being thrown.
        if (isConnected()) {
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTx()));
            }
            AppResult<BinanceTransaction> result = mConnection.broadcastTxSync(tx);
            // Success saves the transaction and fires wallet-changed; failure goes to the
            // broadcast error handler. Either way the server result is returned.
            if (result.isSuccess()) {
                onTransactionBroadcast(tx);
            } else {
                onTransactionBroadcastError(tx);
            }
            return result;
        } else {
            return new AppResult<>(new TransactionBroadcastException("No connection available"));
        }
    }

    @Override
    public SendRequest getEmptyWalletRequest(BinanceAddress destination, byte[] contractData)
            throws WalletAccountException {
        // Requests for this coin are built through generateSendRequest.
        throw new WalletAccount.WalletAccountException("Deprecated method for this coin type.");
    }

    @Override
    public SendRequest getSendToRequest(BinanceAddress destination, Value amount, byte[] contractData)
            throws WalletAccountException {
        throw new WalletAccount.WalletAccountException("Deprecated method for this coin type.");
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        // The request is checked only after a connection is confirmed, and it is marked completed
        // before signing.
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
        // SignData is built from the stored chain id, account number and sequence, so if no status
        // or block has arrived yet it signs with "", "0" and "0".
        checkArgument(request.isCompleted(), "Send request is not completed");

        BinanceSendRequest binanceRequest = checkSendRequest(request);
        BinanceTransaction tx = checkNotNull(binanceRequest.getTx());
        BinanceDexTransactionMessage msg = tx.getBinanceTransactionMessage();

        SignData sd = new SignData();
        sd.setChainId(getChainId());
        sd.setAccountNumber(getAccountNumber());
        sd.setSequence(String.valueOf(getSequence()));
        sd.setMsgs(new BinanceDexTransactionMessage[]{msg});

        // The memo starts empty; only data stays null.
        TransactionOption options = new TransactionOption("", 12, null);

        if (request.txMessage != null) {
            // The request's message, if any, becomes the memo included in the signed data.
            options.setMemo(request.txMessage.toString());
        }
        sd.setMemo(options.getMemo());
        sd.setSource(String.valueOf(options.getSource()));
        sd.setData(options.getData());

        try {
            // The JSON encoding of SignData is signed, then the signature is encoded together with
            // this wallet's public key data and attached to the transaction.
            byte[] signature = signEncodedBytes(EncodeUtils.toJsonEncodeBytes(sd), request.aesKey);
            byte[] encodedSig = TransactionRequestAssembler.encodeSignature(signature, this);
            tx.setEncodedSig(encodedSig);
        } catch (NoSuchAlgorithmException | IOException e) {
            // The underlying cause is not kept in the thrown exception.
            throw new WalletAccountException("error signing the transaction");
        }
    }

    public byte[] signEncodedBytes(String jsonEncodedBytes, @Nullable KeyParameter aesKey) throws NoSuchAlgorithmException {
        // The string is hex-decoded to bytes before signing.
        return signEncodedBytes(Hex.decode(jsonEncodedBytes), aesKey);
    }

    public byte[] signEncodedBytes(byte[] jsonEncodedBytes, @Nullable KeyParameter aesKey) throws NoSuchAlgorithmException {
        AccountSecp256FamilyKey tempKey = mKeys;
        // A decrypted copy is used for this call only, and mKeys itself stays encrypted.
        if (mKeys.isEncrypted()) {
            checkArgument(aesKey != null, "Wallet is encrypted but no decryption key provided");
            tempKey = mKeys.toDecrypted(aesKey);
        }

        return signEncodedBytes(jsonEncodedBytes, tempKey.getAccountKey());
    }

    public byte[] signEncodedBytes(byte[] jsonEncodedBytes, DeterministicKey accountKey) throws NoSuchAlgorithmException {
        return Crypto.sign(jsonEncodedBytes, accountKey);
    }

    private BinanceSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        // Only BinanceSendRequest carries the transaction that signTransaction needs.
        if (request instanceof BinanceSendRequest) {
            return (BinanceSendRequest) request;
        } else {
            throw new WalletAccountException("incompatible request" + request.getClass().getName() +
                    ", expected " + BinanceSendRequest.class.getName());
        }
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        super.onConnection(blockchainConnection);
        // Clearing the cached status makes the first status after a reconnect refresh balances and
        // history.
        mAccountStatus = null;
    }

    private void fetchTransactions() {
        if (mConnection != null) {
            // The wallet passes itself as listener, so results arrive in onTransactionHistory.
            mConnection.getHistoryTx(null, this);
        }
    }

    @Override
    public CoinType getCoinType(String coinId) throws UnsupportedCoinTypeException {
        CoinType otherType = CoinID.typeFromId(coinId);

        // Only token types are accepted here; any other type throws.
        if (!(otherType instanceof BinanceToken)){
            throw new UnsupportedCoinTypeException("Wallet with type " + mCoinType.getId() +
                    " does not support type" + otherType.getId());
        }

        return otherType;
    }

    @Override
    public SendRequest generateSendRequest(CoinType sourceType, BinanceAddress destination,
                                           Value amount, boolean emptyWallet, byte[] contractData,
                                           TxMessage message) throws WalletAccountException {
        try {
            // Native coin: an empty-wallet request or a transfer of the given amount.
            if (mCoinType.equals(sourceType)) {
                if (emptyWallet) {
                    return BinanceSendRequest.empty(this, destination, null, message);
                }
                return BinanceSendRequest.to(this, destination, amount, null, message);
            }

            // A token of this chain: for empty-wallet the full stored token balance is sent.
            if (sourceType.isSubType() && sourceType.getParentType().equals(mCoinType)) {
                if (emptyWallet) {
                    amount = getBalance(sourceType);
                }
                return BinanceSendRequest.assetTransfer(this, destination, amount, message);
            }
        } catch (IOException | AddressMalformedException e) {
            throw new WalletAccountException("error generating send request");
        }
        // Reached when sourceType is neither the native coin nor one of its sub types.
        return null;
    }

    @Override
    public void setWallet(@Nullable Wallet wallet) {
        super.setWallet(wallet);
        if (wallet != null) {
            // Initialize manager
            BinanceTokenManager.getInstance(getCoinType());
        }
    }

    public BigInteger getSequence() {
        // Defaults to "0" until a status has stored a sequence.
        return new BigInteger(getProperty(KEY_SEQUENCE, String.class, "0"));
    }

    public String getChainId() {
        return getProperty(KEY_CHAIN_ID, String.class, "");
    }

    public String getAccountNumber() {
        return getProperty(KEY_ACCOUNT_NUMBER, String.class, "0");
    }

    /**
     * Layout is the PubKey type prefix, then the byte 33, then the public key. For example, a
     * 4-byte prefix and a 33-byte compressed key give 4 + 1 + 33 = 38 bytes.
     */
    public byte[] getPubKeyForSign() {
        byte[] pubKey = mKeys.getAccountKey().getPubKey();
        byte[] pubKeyPrefix = MessageType.PubKey.getTypePrefixBytes();
        byte[] pubKeyForSign = new byte[pubKey.length + pubKeyPrefix.length + 1];
        System.arraycopy(pubKeyPrefix, 0, pubKeyForSign, 0, pubKeyPrefix.length);
        pubKeyForSign[pubKeyPrefix.length] = 33;
        System.arraycopy(pubKey, 0, pubKeyForSign, pubKeyPrefix.length+1, pubKey.length);
        return pubKeyForSign;
    }

    public byte[] getPublicKeyPointUncompressed() {
        // The uncompressed secp256k1 encoding is 65 bytes: 0x04 followed by the 32-byte X and Y.
        return mKeys.getAccountKey().getPubKeyPoint().getEncoded(false);
    }

    /**
     * Uses the same decryption rule as signEncodedBytes: the aesKey is required only when the keys
     * are encrypted.
     */
    public DeterministicKey getAccountKey(KeyParameter aesKey) {
        AccountSecp256FamilyKey tempKey = mKeys;
        if (mKeys.isEncrypted()) {
            checkArgument(aesKey != null, "Wallet is encrypted but no decryption key provided");
            tempKey = mKeys.toDecrypted(aesKey);
        }
        return tempKey.getAccountKey();
    }
}
