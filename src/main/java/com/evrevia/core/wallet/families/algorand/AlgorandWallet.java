/*
 * Implements an Algorand account wallet whose key and address come from an Ed25519 account key.
 * Connection callbacks refresh the balance, persist transaction history and mark each loading step
 * done. A send goes through getSendToRequest, then completeTransaction, which may raise the fee,
 * marks the request completed and can sign it. signTransaction rebuilds an SDK transaction from
 * the stored one, signs the "TX"-prefixed MessagePack bytes and keeps the signed encoding on the
 * transaction. broadcastTxSync then sends it over the current connection and reports the outcome.
 */
package com.evrevia.core.wallet.families.algorand;

import com.algorand.algosdk.algod.client.ApiException;
import com.algorand.algosdk.algod.client.model.Account;
import com.algorand.algosdk.algod.client.model.TransactionParams;
import com.algorand.algosdk.crypto.Address;
import com.algorand.algosdk.crypto.Digest;
import com.algorand.algosdk.crypto.Signature;
import com.algorand.algosdk.transaction.SignedTransaction;
import com.algorand.algosdk.transaction.Transaction;
import com.algorand.algosdk.util.Encoder;
import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.ed25519.Ed25519Signature;
import com.evrevia.core.crypto.ed25519.Ed25519Utils;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.AlgorandServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.objects.Cursor;
import org.json.JSONObject;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlgorandWallet extends AccountAbstractWallet<AccountEd25519FamilyKey, AlgorandTransaction, AlgorandAddress, AlgorandServerClient> {
    private static final Logger log = LoggerFactory.getLogger(AlgorandWallet.class);
    /**
     * Prepended to the MessagePack-encoded transaction; both the signature and the transaction ID
     * are computed over the prefixed bytes.
     */
    private static final byte[] TX_SIGN_PREFIX = "TX".getBytes(Charset.forName("UTF-8"));
    /**
     * Parses the JSON account status delivered by the server into the SDK Account model.
     */
    private Gson gson = new Gson();

    
    /**
     * If the address cannot be built, the exception is only logged and mAddress is not assigned
     * here.
     */
    public AlgorandWallet(HDKeyEd25519 rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter key) {
        super(coinType, KeyUtils.getPublicKeyId(coinType, rootKey.getPubKey()));
        mKeys = new AccountEd25519FamilyKey(rootKey, keyCrypter, key);
        try {
            mAddress = new AlgorandAddress(coinType, mKeys.getAccountKey().getPubKey());
        } catch (AddressMalformedException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /**
     * Takes an existing key holder as is; the address comes from its account public key, not from
     * the id.
     */
    public AlgorandWallet(String id, AccountEd25519FamilyKey rootKey, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = rootKey;
        try {
            mAddress = new AlgorandAddress(coinType, mKeys.getAccountKey().getPubKey());
        } catch (AddressMalformedException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    public AlgorandWallet(AccountEd25519FamilyKey rootKey, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(coinType, rootKey.getPublicKey()), rootKey, coinType);
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        log.debug("Got a status {}", status);

        // A null status skips the balance work, but the loading step below is still marked so
        // loading can finish.
        if (status.getStatus() != null) {
            Account account = gson.fromJson(status.getStatus(), Account.class);
            Value realBalance = mCoinType.value(account.getAmount());
            Value newReservedBalance = realBalance.subtract(mCoinType.getReserveValue());
            // A balance change saves the amount, notifies listeners and pulls new history, so
            // history is only fetched when the balance moves.
            if (getBalance().compareTo(newReservedBalance) != 0) {
                // Always report full balance
                saveBalance(realBalance);
                queueOnNewBalance();
                fetchTransactions();
            }
        }

        checkLoading(AccountAbstractWallet.LoadingType.BALANCE);
    }

    @Override
    public void onTransactionHistory(List<AlgorandTransaction> transactions, Object meta) {
        log.info("Got {} transactions", transactions.size());

        // Each transaction is persisted before listeners hear about the change, so they read the
        // stored copies.
        for (AlgorandTransaction tx : transactions) {
            tx.save();
        }

        queueOnWalletChanged();

        checkLoading(AccountAbstractWallet.LoadingType.TRANSACTIONS);
    }

    @Override
    public void onTransactionUpdate(AlgorandTransaction transaction, JSONObject extra) {
        transaction.save();
        queueOnTransactionConfidenceChanged(transaction);
    }

    @Override
    public void onTransactionBroadcast(AlgorandTransaction transaction) {
        log.info("Transaction sent {}", transaction);

        // Without a hash the broadcast result is only logged and is neither saved nor reported to
        // listeners.
        if (transaction.getHashAsString() != null) {
            onTransactionUpdate(transaction, null);
        } else {
            log.error("transaction hash is null");
        }

    }

    @Override
    protected Class<AlgorandTransaction> getTransactionClass() {
        return AlgorandTransaction.class;
    }

    /**
     * Asks the connection to fill in timestamps for stored transactions that lack one; nothing
     * happens with no such rows or no connection.
     */
    public void fetchTransactionTimestampsIfNeeded() {
        Cursor<AlgorandTransaction> cursor = getTransactionsWithNoTimestamp();
        if (cursor.totalCount() > 0 && mConnection != null) {
            mConnection.updateTransactions(cursor);
        }
    }

    @Override
    public AppResult<AlgorandTransaction> broadcastTxSync(AlgorandTransaction tx) {
        if (isConnected()) {
            // The hex encoding is built only when info logging is on, so the raw bytes are not
            // encoded for nothing.
            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx {}", Utils.HEX.encode(tx.getRawTx()));
            }
            AppResult<AlgorandTransaction> result = mConnection.broadcastTxSync(tx);
            if (result.isSuccess()) {
                // The result the connection returns, not the tx passed in, is saved and reported.
                onTransactionBroadcast(result.getResult());
            } else {
                onTransactionBroadcastError(tx);
            }
            return result;
        } else {
            // With no connection, a failed result is returned instead of an exception being
            // thrown.
            return new AppResult<>(new TransactionBroadcastException("No connection available"));
        }
    }

    @Override
    public SendRequest getEmptyWalletRequest(AlgorandAddress destination, byte[] contractData) throws WalletAccountException {
        throw new WalletAccountException("Deprecated method for this coin type.");
    }

    @Override
    public SendRequest getSendToRequest(AlgorandAddress destination, Value amount, byte[] contractData) throws WalletAccountException {
        try {
            // contractData is not used; the four checked exceptions from building the request are
            // each wrapped in WalletAccountException.
            return AlgorandSendRequest.to(this, destination, amount);
        } catch (IOException e) {
            throw new WalletAccountException(e);
        } catch (AddressMalformedException e) {
            throw new WalletAccountException(e);
        } catch (ApiException e) {
            throw new WalletAccountException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new WalletAccountException(e);
        }
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        if (mConnection == null) {
            throw new WalletAccountException("No connection available");
        }

        checkSendRequest(request);
        // the fee step's fee (AppTransaction.setFee: a custom one) above the least fee the transaction was built with
        AlgorandTransaction algoTx = ((AlgorandSendRequest) request).getTx(true);
        // For example, a base fee of 2000 with a built fee of 1000 sets the fee to 2000, while a
        // base fee of 500 keeps 1000; the fee is only ever raised.
        if (request.getBaseFee().compareTo(algoTx.getFee()) > 0) algoTx.setFee(request.getBaseFee().getBigInt());

        // Must be set before signing, because signTransaction rejects requests that are not
        // completed.
        request.setCompleted(true);

        if (request.signTransaction) {
            signTransaction(request);
        }

    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        // This check sits outside the try below, so it throws directly rather than as a
        // WalletAccountException.
        Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");
        AlgorandSendRequest algoRequest = checkSendRequest(request);
        AlgorandTransaction algoTx = Preconditions.checkNotNull(algoRequest.getTx());

        try {
            byte[] privKey;
            // An encrypted key needs request.aesKey; a missing key raises
            // IllegalArgumentException, which the catch below wraps.
            if (mKeys.isEncrypted()) {
                com.google.common.base.Preconditions.checkArgument(request.aesKey != null,
                        "Wallet is encrypted but no decryption key provided");
                privKey = mKeys.toDecrypted(request.aesKey).getAccountKey().getPrivKeyBytes();
            } else {
                privKey = mKeys.getAccountKey().getPrivKeyBytes();
            }

            // The stored destination is parsed through the coin type, and its value is handed to
            // the SDK Address.
            Address to = new Address(mCoinType.newAddress(algoTx.getOriginalTx().getPayment().getTo()).getValue());
            BigInteger amount = algoTx.getOriginalTx().getPayment().getAmount();
            BigInteger firstRound = algoTx.getOriginalTx().getFirstRound();
            BigInteger lastRound = algoTx.getOriginalTx().getLastRound();

            String genesisID = algoTx.getOriginalTx().getGenesisID();
            // The base64-decoded genesis hash goes to hex and back to the same bytes for the SDK
            // Digest.
            String genesisHash = Hex.toHexString(algoTx.getOriginalTx().getGenesishashb64());
            BigInteger fee = algoTx.getFee().getBigInt();

            Transaction tx = new Transaction(new Address(mAddress.getValue()), to, fee, amount, firstRound, lastRound, genesisID, new Digest(Hex.decode(genesisHash)));

            // The note is also written back to the stored transaction so it matches the bytes
            // being signed.
            if (request.txMessage != null) {
                tx.note = request.txMessage.toString().getBytes(Charset.forName("UTF-8"));
                algoTx.getOriginalTx().setNoteb64(tx.note);
            }

            byte[] encodedTx = encodeToMsgPack(tx);

            // Layout is prefix then encoding; for a 100-byte encoding the buffer is 102 bytes,
            // with "TX" first.
            byte[] prefixEncodedTx = new byte[encodedTx.length + TX_SIGN_PREFIX.length];
            System.arraycopy(TX_SIGN_PREFIX, 0, prefixEncodedTx, 0, TX_SIGN_PREFIX.length);
            System.arraycopy(encodedTx, 0, prefixEncodedTx, TX_SIGN_PREFIX.length, encodedTx.length);

            // The signer gets a copy of the buffer, so the same unchanged bytes are then hashed
            // for the ID.
            Ed25519Signature sigRaw = Ed25519Utils.sign(
                    Curve.ED25519,
                    privKey,
                    mKeys.getPublicKey(),
                    Arrays.copyOf(prefixEncodedTx, prefixEncodedTx.length)
            );

            byte[] txSig = sigRaw.getBytes();

            Signature sig = new Signature(txSig);

            // The transaction ID is the unpadded base32 form of the 256-bit hash of the prefixed
            // bytes.
            String txID = Encoder.encodeToBase32StripPad(Ed25519Utils.get256HashBytes(prefixEncodedTx));

            // The MessagePack-encoded signed transaction becomes the transaction's raw bytes.
            algoTx.setRawBytes(encodeToMsgPack(new SignedTransaction(tx, sig, txID)));


        } catch (Exception e){
            throw new WalletAccountException(e);
        }

    }

    /**
     * A new mapper is built on each call; alphabetical property order makes the same object encode
     * to the same bytes, which the signature and ID rely on.
     */
    public static byte[] encodeToMsgPack(Object o) throws JsonProcessingException {
        // Msgpack config
        ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());

        objectMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        return objectMapper.writeValueAsBytes(o);
    }

    /**
     * Uses the same ordering and inclusion settings as encodeToMsgPack but produces JSON text.
     */
    public static String encodeToJson(Object o) throws JsonProcessingException {
        // JSON config
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        return objectMapper.writeValueAsString(o);
    }

    /**
     * Casts to the Algorand request type and names both the given and the expected class in the
     * error.
     */
    private AlgorandSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        if (request instanceof AlgorandSendRequest) {
            return (AlgorandSendRequest) request;
        } else {
            throw new WalletAccountException("incompatible request" + request.getClass().getName() + ", expected " + AlgorandSendRequest.class.getName());
        }
    }

    private void fetchTransactions() {
        if (mConnection != null) {
            // History is asked for from the last block height seen, with this wallet as the
            // callback that receives the results.
            mConnection.getHistoryTx(new AccountStatus(String.valueOf(getTxLastBlockSeenHeight())), this);
        }
    }

    @Override
    public void onConnection(BlockchainConnection connection) {
        // The base class handles the connection first, so mConnection is set before both fetches
        // run.
        super.onConnection(connection);
        fetchTransactions();
        fetchTransactionTimestampsIfNeeded();
    }

    @Override
    public SendRequest generateSendRequest(CoinType sourceType, AlgorandAddress destination, Value amount, boolean emptyWallet, byte[] contractData, TxMessage message) throws WalletAccountException {
        // sourceType, emptyWallet, contractData and message are not used here; every call becomes
        // a plain send of the amount.
        return getSendToRequest(destination, amount, null);
    }


    /**
     * Delegates straight to the current connection.
     */
    public TransactionParams getTransactionParams() throws ApiException {
        return mConnection.getTransactionParams();
    }
    
}
