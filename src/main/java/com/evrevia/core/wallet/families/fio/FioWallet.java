/*
 * Manages one FIO-chain account: it derives the account address from the account key, syncs
 * history and balance through the server connection, and builds, signs and broadcasts transfers. A
 * send runs in a set order: generateSendRequest or getSendToRequest builds the request,
 * completeTransaction sets the fee and marks it complete, and signTransaction signs it with a
 * fresh transaction processor and the decrypted WIF key. broadcastTxSync then pushes the
 * transaction and passes it to onTransactionUpdate. Server callbacks persist transactions and
 * account info and mark loading stages done. sendFioObtData needs the SDK injected through
 * setFioSdkForWallet, and sets that SDK's private key for one call only.
 */
package com.evrevia.core.wallet.families.fio;

import com.evrevia.app.AppException;
import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.FioServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.families.fio.pojos.FioAccountInfo;
import com.evrevia.core.wallet.families.fio.pojos.FioTransferActionPrepareObject;
import com.evrevia.core.wallet.families.fio.pojos.request.FioObtDataRequest;
import com.evrevia.core.wallet.keys.AccountSecp256FamilyKey;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider;
import fiofoundation.io.fiosdk.FIOSDK;
import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.errors.session.TransactionSignError;
import fiofoundation.io.fiosdk.errors.signatureprovider.ImportKeyError;
import fiofoundation.io.fiosdk.implementations.ABIProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFeeResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.PushTransactionResponse;
import fiofoundation.io.fiosdk.session.processors.TransactionProcessor;

import java.math.BigInteger;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FioWallet extends AccountAbstractWallet<AccountSecp256FamilyKey, FioTransaction, FioAddress, FioServerClient> {

    private static final Logger log = LoggerFactory.getLogger(FioWallet.class);
    /**
     * Per-wallet SDK, null until setFioSdkForWallet is called; used only by sendFioObtData and
     * removeWalletSpecificFioSDKPrivateKey.
     */
    private FIOSDK fiosdk;
    /**
     * Property key under which onAccountStatusUpdate stores the parsed account info, or null when
     * parsing failed.
     */
    private static final String KEY_ACCOUNT_INFO = "accountInfo";

    public FioWallet(DeterministicKey rootKey, CoinType coinType, @Nullable KeyCrypter keyCrypter,
                     @Nullable KeyParameter key) {
        // The wallet id comes from the root key's public key, while the address below uses the
        // derived account key.
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountSecp256FamilyKey(rootKey, keyCrypter, key);

        try {
            // If the key cannot form an address, the exception is only reported and mAddress is
            // left unset.
            mAddress = new FioAddress(coinType, mKeys.getAccountKey().getPubKey());
        } catch (AddressMalformedException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    public FioWallet(String id, AccountSecp256FamilyKey keys, CoinType coinType) {
        // coinType is checked for null before it reaches the superclass.
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = keys;

        try {
            mAddress = new FioAddress(coinType, mKeys.getAccountKey().getPubKey());
        } catch (AddressMalformedException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    public FioWallet(AccountSecp256FamilyKey keys, CoinType coinType) {
        // The id is computed from the keys' public key, so the same keys always yield the same id.
        this(KeyUtils.getPublicKeyId(coinType, keys.getPublicKey()), keys, coinType);
    }

    @Override
    protected Class<FioTransaction> getTransactionClass() {
        return FioTransaction.class;
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        super.onConnection(blockchainConnection);
        // Resumes history from the saved "txStatus" property; when nothing is stored, the status
        // is built from null.
        AccountStatus accountStatus = new AccountStatus(getProperty("txStatus", String.class, null));
        fetchTransactions(accountStatus);
    }

    private void fetchTransactions(@Nullable AccountStatus accountStatus) {
        // A null status falls back to one built with no saved state.
        AccountStatus status = accountStatus != null ? accountStatus
                : new AccountStatus(null);
        // Without a connection nothing is fetched and no error is raised.
        if (mConnection != null) {
            mConnection.getHistoryTx(status, this);
        }
    }

    @Override
    public void onTransactionUpdate(FioTransaction fioTransaction, @Nullable JSONObject utxo) {
        // Transactions without JSON data are ignored entirely: nothing is saved and no listeners
        // are queued.
        if (fioTransaction.hasJsonData()) {
            final FioTransaction tx = getTransaction(fioTransaction.getHashAsString());
            if (tx != null) {
                // An existing record with the same "_hash" is replaced by the incoming object;
                // otherwise the transaction is saved as new.
                getDbTransactions().update(ObjectFilters.eq("_hash", tx.getHashAsString()), fioTransaction);
            } else {
                fioTransaction.save();
            }
            // Listeners are queued only after the transaction has been persisted.
            queueOnTransactionConfidenceChanged(fioTransaction);
            queueOnWalletChanged();
        }
    }

    @Override
    public void onTransactionBroadcast(FioTransaction tx) {
        // A broadcast reuses the update path with no UTXO data.
        onTransactionUpdate(tx, null);
    }

    @Override
    public AppResult<FioTransaction> broadcastTxSync(FioTransaction tx) {
        // Without a connection this returns a failed result instead of throwing.
        if (isConnected()) {
            // The guard skips hex-encoding the raw transaction when info logging is off.
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTx()));
            }
            AppResult<FioTransaction> broadcastTxResult = mConnection.broadcastTxSync(tx);
            // On success the transaction is stored through onTransactionBroadcast; on failure the
            // error hook runs. The connection's result is returned in both cases.
            if (broadcastTxResult.isSuccess()) {
                onTransactionBroadcast(tx);
            } else {
                onTransactionBroadcastError(tx);
            }
            return broadcastTxResult;
        }
        return new AppResult(new TransactionBroadcastException("No connection available"));
    }

    @Override
    public SendRequest getEmptyWalletRequest(FioAddress destination, byte[] memo)
            throws WalletAccountException {
        // The memo is not used here; an empty-wallet request passes a null amount.
        return FioSendRequest.empty(this, destination, null,
                null);
    }

    @Override
    public SendRequest getSendToRequest(FioAddress destination, Value amount, byte[] memo)
            throws WalletAccountException {
        return FioSendRequest.to(this, destination, amount, null, null);
    }

    @Override
    public SendRequest generateSendRequest(CoinType type, FioAddress destination, Value amount,
                                           boolean emptyWallet, byte[] memo, TxMessage txMessage)
            throws WalletAccountException {
        // When emptyWallet is true the given amount is ignored.
        if (emptyWallet) {
            return FioSendRequest.empty(this, destination, null, null);
        } else {
            return FioSendRequest.to(this, destination, amount, null, null);
        }
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        // Fails before touching the request when there is no connection.
        if (mConnection == null) {
            throw new WalletAccountException("No connection available");
        }

        // Only the first transaction is used: it takes the request's base fee and becomes the
        // request's only transaction.
        FioTransaction tx = (FioTransaction) request.getTxs(true).get(0);
        tx.setFee(request.getBaseFee());
        request.setTransactions(Lists.newArrayList(tx));
        request.setCompleted(true);
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        // completeTransaction must have run first, or this precondition fails.
        Preconditions.checkArgument(request.isCompleted());

        FioSendRequest fioRequest = (FioSendRequest) request;
        FioTransaction tx = (FioTransaction) Preconditions.checkNotNull(request.getTxs().get(0));
        // A new processor is built for each signing because it uses the current connection's
        // network provider.
        tx.setTxProcessor(createTxProcessor());
        tx.prepare(createPrepareObject(fioRequest));
        try {
            // The key is decrypted with the request's aesKey when the wallet is encrypted, then
            // imported into the processor's soft-key signature provider.
            String privateKeyAsWiF = getPrivateKeyWIF(request.aesKey);
            ((SoftKeySignatureProvider) tx.mTxProcessor.getSignatureProvider()).importKey(privateKeyAsWiF);
            tx.sign();
        } catch (TransactionSignError | ImportKeyError e) {
            // Both signing and import errors become the same WalletAccountException, without the
            // original cause.
            throw new WalletAccountException("Failed to sign transaction");
        }
        // After signing, the processor is detached before the signed transaction is stored back in
        // the request.
        tx.removeTxProcessor();
        request.setTransactions(Lists.newArrayList(tx));
    }

    private FioTransferActionPrepareObject createPrepareObject(FioSendRequest request) {
        // The prepare object carries the current balance of this wallet's own coin plus the
        // sender, recipient and technology provider id.
        return new FioTransferActionPrepareObject(getBalance(getCoinType()), request.getFrom(),
                request.getTo(), request.getTechnologyProviderId());
    }

    @Override
    public Value getBalance(CoinType type) {
        // Only the wallet's own coin has a balance; any other type gets that type's zero value.
        if (mCoinType.equals(type)) {
            return super.getBalance(type);
        }
        // return zero balance for other types
        return type.zeroCoin();
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        Preconditions.checkNotNull(status);
        // The account info JSON is reparsed with Jackson. If parsing fails, info stays null and
        // null is still stored as the property.
        if (status.getAccountInfo() != null) {
            ObjectMapper mapper = new ObjectMapper();
            FioAccountInfo info = null;
            try {
                info = mapper.readValue(status.getAccountInfo().toString(), FioAccountInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setProperty(KEY_ACCOUNT_INFO, info);
            // The balance is saved and announced only when parsed info carries one; it is read
            // with longValue.
            if (info != null && info.getBalance() != null) {
                Value balance = mCoinType.value(info.getBalance().longValue());
                saveBalance(balance);
                queueOnNewBalance();
            }
        }
        // A "balance" status marks the balance loading stage done, even when no account info
        // arrived.
        if ("balance".equals(status.getStatus())) {
            checkLoading(AccountAbstractWallet.LoadingType.BALANCE);
        }
    }

    @Override
    public void onTransactionHistory(List<FioTransaction> transactions, @Nullable Object meta) {
        log.info("transaction history received {}", transactions.size());
        for (FioTransaction transaction : transactions) {
            // Each history entry is saved directly, without the hash lookup that
            // onTransactionUpdate performs.
            transaction.save();
        }
        queueOnWalletChanged();
        checkLoading(AccountAbstractWallet.LoadingType.TRANSACTIONS);
    }

    public BigInteger getFee(String endPoint) throws WalletAccountException {
        // Synchronous fee lookup for an endpoint; it needs mConnection to be set.
        return mConnection.getFeeSync(endPoint);
    }

    public Value getFeeValue(String endPoint) {
        try {
            BigInteger getFeeResponse = getFee(endPoint);
            return Value.valueOf(mCoinType, getFeeResponse);
        } catch (WalletAccountException e) {
            return mCoinType.getDefaultFeeValue();
        }
    }

    public TransactionProcessor createTxProcessor() {
        // New providers are made on every call, and the ABI provider shares the same serialization
        // provider.
        ISerializationProvider serializationProvider = new AbiFIOSerializationProvider();
        SoftKeySignatureProvider softKeySignatureProvider = new SoftKeySignatureProvider();
        return new TransactionProcessor(serializationProvider,
                mConnection.getNetworkProvider(),
                new ABIProvider(mConnection.getNetworkProvider(), serializationProvider),
                softKeySignatureProvider);
    }

    public String getActorForAccount() {
        // The SDK utility derives the actor name from the address string.
        return fiofoundation.io.fiosdk.utilities.Utils.Static.generateActor(mAddress.getAddress());
    }

    public String getPrivateKeyWIF(@Nullable KeyParameter key) throws WalletAccountException {
        // Three cases: encrypted with a key decrypts a copy of the keys; encrypted without a key
        // throws; unencrypted reads the key directly. The key is decompressed before WIF encoding.
        if (mKeys.isEncrypted()) {
            if (key != null) {
                AccountSecp256FamilyKey decryptedKeys = mKeys.toDecrypted(key);
                return decryptedKeys.getAccountKey().decompress().getPrivateKeyAsWiF(mCoinType);
            } else {
                throw new WalletAccountException("Wallet is encrypted");
            }
        } else {
            return mKeys.getAccountKey().decompress().getPrivateKeyAsWiF(mCoinType);
        }
    }

    @Deprecated
    public void setFiosdkPrivateKey(@Nullable KeyParameter aesKey) throws WalletAccountException {
        try {
            String privateKeyAsWiF = getPrivateKeyWIF(aesKey);
            // Uses the shared singleton SDK, not this wallet's fiosdk field.
            FIOSDK fioSdk = FioSdkSingleton.getInstance();
            fioSdk.setPrivateKey(privateKeyAsWiF);
        } catch (FIOError e) {
            log.error("error importing private key in sdk", e);
            throw new WalletAccountException("error importing private key in sdk");
        }
    }

    @Deprecated
    public void removeFiosdkPrivateKey() throws WalletAccountException {
        try {
            FIOSDK fioSdk = FioSdkSingleton.getInstance();
            // Clears the singleton's key by setting an empty string.
            fioSdk.setPrivateKey("");
        } catch (FIOError e) {
            log.error("error removing private key from sdk", e);
            throw new WalletAccountException("error removing private key from sdk");
        }
    }

    public void sendFioObtData(@Nullable KeyParameter key, FioObtDataRequest fioObtDataRequest, Value usdDust) throws AppException {
        try {
            // Order matters: the key is set first, then the fee for the sender's FIO address is
            // fetched, then the record is sent.
            String privateKeyAsWiF = getPrivateKeyWIF(key);
            fiosdk.setPrivateKey(privateKeyAsWiF);
            GetFeeResponse getFeeForRecordObtDataResponse = fiosdk.getFeeForRecordObtData(fioObtDataRequest.getSenderFioAddress());
            sendObtData(fioObtDataRequest, usdDust, fiosdk, getFeeForRecordObtDataResponse);
        } catch (WalletAccountException | FIOError e) {
            // Both wallet and SDK errors are wrapped with the code
            // "ERR_FAILED_TO_SEND_FIO_OBT_DATA".
            throw new AppException(e.getMessage(),"ERR_FAILED_TO_SEND_FIO_OBT_DATA");
        } finally {
            // Runs on success and on failure, so the key is blanked after every attempt.
            removeWalletSpecificFioSDKPrivateKey();
        }
    }

    private void removeWalletSpecificFioSDKPrivateKey() {
        try {
            // Errors here are only logged, so they do not replace an exception thrown from the
            // caller's try block.
            fiosdk.setPrivateKey("");
        } catch (FIOError e) {
            log.error("error removing private key from sdk", e);
        }
    }

    private PushTransactionResponse sendObtData(FioObtDataRequest fioObtDataRequest, Value usdDust, FIOSDK fioSdk, GetFeeResponse getFeeForRecordObtDataResponse){
        // The usdDust amount's BigInteger is passed as a double, the status is
        // "sent_to_blockchain", and the fee comes from the earlier fee response; the last two
        // arguments are null.
        return fioSdk.recordObtData(
                fioObtDataRequest.getFioRequestId(),
                fioObtDataRequest.getSenderFioAddress(),
                fioObtDataRequest.getReceiverFioAddress(),
                fioObtDataRequest.getSenderCryptoPublicAddress(),
                fioObtDataRequest.getReceiverCryptoPublicAddress(),
                usdDust.getBigInt().doubleValue(),
                fioObtDataRequest.getChainCode(),
                fioObtDataRequest.getTokenCode(),
                "sent_to_blockchain",
                fioObtDataRequest.getObtId(),
                getFeeForRecordObtDataResponse.getFee(),
                "tpid@example",
                fioObtDataRequest.getFioMemo(),
                null, null);
    }

    public void setFioSdkForWallet(FIOSDK fioSdk) {
        // Must be called before sendFioObtData, which uses this SDK without a null check.
        this.fiosdk = fioSdk;
    }

    public FIOSDK getFioSdk() {
        return fiosdk;
    }
}
