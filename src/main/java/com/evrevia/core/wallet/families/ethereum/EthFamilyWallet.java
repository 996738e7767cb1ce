/*
 * Keeps one Ethereum-family account up to date from server callbacks and sends from it. A balance
 * update (onAccountStatusUpdate) asks for the history; the history and single-transaction
 * callbacks pass each transaction through addNewTransaction, which stores it and advances the
 * nonce, and then token balances are read in the background. Sending runs getSendToRequest or
 * getEmptyWalletRequest, then completeTransaction (gas limit, balance check, optional signing),
 * then broadcastTxSync. Contract calls and ERC-20 balanceOf reads share contractEvent, and its
 * results go into a Nitrite repository of call history. Each method that uses mConnection first
 * copies it into a local variable and checks that for null.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.CallTransaction;
import com.evrevia.core.coins.eth.crypto.ECKey;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.evrevia.core.coins.families.EthFamily;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.network.EthServerClient;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AccountAbstractWallet;
import com.evrevia.core.wallet.AccountContractEventListener;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.SignedMessage;
import com.evrevia.core.wallet.families.ethereum.eip712.TypedData;
import com.evrevia.core.wallet.keys.EthFamilyKey;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Ethereum-family account: one address (the account key of an {@link EthFamilyKey}), its balance and nonce
 * from the server, its transactions, sending with gas price and gas limit, its contracts (calls kept as
 * {@link EthContractHistoryItem}s, ERC-20 token balances and transactions) and message signing for DApps.
 */
public class EthFamilyWallet extends AccountAbstractWallet<EthFamilyKey, EthTransaction, EthAddress, EthServerClient>
        implements AccountContractEventListener {
    private static final Logger log = LoggerFactory.getLogger(EthFamilyWallet.class);
    /**
     * The pattern needs one or more whole pairs of hex digits with no "0x" prefix. "0a0b" counts
     * as hex, while "abc" (odd length), "0x0a0b" and "" are signed as text.
     */
    private static final Pattern HEX = Pattern.compile("^([0-9a-fA-F]{2})+$");

    /** The most gas a transaction may ask for. */
    public static final BigInteger MAX_GAS_LIMIT = BigInteger.valueOf(8_000_000);

    /** The last nonce the account used, null if none. */
    @Nullable private BigInteger mNonce;
    /**
     * Holds the last balance string the server sent. onAccountStatusUpdate compares against it, so
     * an unchanged balance is not saved again.
     */
    @Nullable private String mAccountStatus;
    /**
     * Normalized addresses of every contract this account subscribed to, which are subscribed
     * again on each connection. The set is concurrent, so onConnection can iterate it while
     * subscribeToContract adds to it.
     */
    private final Set<String> mContractSubscriptions = ConcurrentHashMap.newKeySet();

    public EthFamilyWallet(DeterministicKey rootKey, CoinType coinType, @Nullable KeyCrypter keyCrypter,
                           @Nullable KeyParameter key) {
        // The account key set is built from the root key, encrypted with keyCrypter and key when
        // they are given. The id is derived from its public key by the two-argument constructor.
        this(new EthFamilyKey(rootKey, keyCrypter, key), coinType);
    }

    public EthFamilyWallet(String id, EthFamilyKey keys, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);
        mKeys = Preconditions.checkNotNull(keys);
        // The address is computed once from the account key and is never reassigned.
        mAddress = EthAddress.from(mCoinType, mKeys.getAccountKey());
    }

    public EthFamilyWallet(EthFamilyKey keys, CoinType coinType) {
        // The id comes from the coin type and the public key, so the same key on the same coin
        // gets the same id.
        this(KeyUtils.getPublicKeyId(coinType, keys.getPublicKey()), keys, coinType);
    }

    @Override
    public void resetAccount() {
        // Clearing the stored status makes the next status update count as a change, so the
        // balance is saved and the history is fetched again. Clearing the nonce makes getNonce
        // return 0 until history or setNonce restores it.
        mAccountStatus = null;
        mNonce = null;
        super.resetAccount();
    }

    // nonce

    /** The nonce of the next transaction: last used + 1, or 0. */
    public BigInteger getNonce() {
        // The field is read once into a local, so a concurrent update between the null check and
        // the add cannot lead to a NullPointerException. For example, a last nonce of 5 gives 6,
        // and none gives 0.
        BigInteger nonce = mNonce;
        return nonce == null ? BigInteger.ZERO : nonce.add(BigInteger.ONE);
    }

    /** Hex nonce last used ("" or null if none), as the server sends it. */
    public void setNonce(@Nullable String lastUsedNonceHex) {
        // Every "0x" is stripped and the rest is parsed as base 16, so "0x1f" stores 31 and
        // getNonce returns 32. A string that is not hex throws NumberFormatException.
        mNonce = lastUsedNonceHex == null || lastUsedNonceHex.isEmpty()
                ? null : new BigInteger(lastUsedNonceHex.replace("0x", ""), 16);
    }

    // transactions

    @Override
    protected Class<EthTransaction> getTransactionClass() {
        return EthTransaction.class;
    }

    /** For an ERC-20 token, the account's transactions that move it, as {@link ERC20Transaction}s. */
    @Override
    public AppCursor<EthTransaction> getTransactions(CoinType type) {
        // The coin itself and non-token types use the base class query unchanged.
        if (!(type instanceof ERC20Token)) {
            return super.getTransactions(type);
        }
        ImmutableList.Builder<EthTransaction> tokenTxs = ImmutableList.builder();
        // Every stored transaction is scanned newest first by "_ts", and only those that concern
        // the token are kept, so the cursor comes back in that same order.
        for (EthTransaction tx : getDbTransactions().find(FindOptions.sort("_ts", SortOrder.Descending))) {
            if (ERC20Transaction.concerns(tx, (ERC20Token) type)) {
                try {
                    tokenTxs.add(new ERC20Transaction(this, (ERC20Token) type, tx));
                } catch (RuntimeException e) {
                    log.info("Cannot read {} as a {} transaction", tx.getHashAsString(), type.getSymbol(), e);
                }
            }
        }
        return new AppCursor<>(tokenTxs.build());
    }

    /** Keeps the transaction: a pending copy (the one broadcast from here) never replaces a mined one. */
    private void addNewTransaction(EthTransaction tx) {
        EthTransaction known = getTransaction(tx.getHashAsString());
        // The save happens when the hash is new, when the stored copy is pending (height 0 or
        // less), or when the incoming copy is mined. For example, a stored copy mined at 100
        // followed by a pending copy at 0 is not saved, while a stored pending copy followed by
        // one mined at 101 is.
        if (known == null || known.getAppearedAtChainHeight() <= 0 || tx.getAppearedAtChainHeight() > 0) {
            tx.save();
        }
        // Only transactions sent from this account move the nonce, and only upward. With a stored
        // nonce of 7, a history item with nonce 5 leaves it at 7.
        if (mAddress.equals(tx.getFrom()) && (mNonce == null || tx.getNonce().compareTo(mNonce) > 0)) {
            mNonce = tx.getNonce();
        }
        // Listeners are told in every case, including when the pending copy was not saved.
        queueOnTransactionConfidenceChanged(tx);
    }

    @Override
    public void onAccountStatusUpdate(AccountStatus status) {
        String balance = status.getStatus();
        // A null status is never a change. Any other string that differs from the last one counts,
        // even if it stands for the same amount.
        boolean changed = balance != null && !balance.equals(mAccountStatus);
        if (changed) {
            // The status is the balance in hex, in the coin's smallest unit: "0x2a" is saved as 42
            // units.
            saveBalance(mCoinType.value(new BigInteger(balance.replace("0x", ""), 16)));
            mAccountStatus = balance;
            queueOnNewBalance();
        }
        EthServerClient connection = mConnection;
        // History is also asked for while the first load is still running, even if the balance did
        // not change, so that loading can finish.
        if ((changed || mIsLoading) && connection != null) {
            connection.getHistoryTx(status, this);
        }
        // The balance part of loading is marked done on every update, including one with a null
        // status.
        checkLoading(LoadingType.BALANCE);
    }

    @Override
    public void onTransactionHistory(List<EthTransaction> transactions, Object meta) {
        for (EthTransaction tx : transactions) {
            addNewTransaction(tx);
        }
        queueOnWalletChanged();
        // During the first load, every known token balance is read on the shared executor, off the
        // callback thread.
        if (isLoading()) {
            sExecutor.execute(() -> updateBalances(false));
        }
        checkLoading(LoadingType.TRANSACTIONS);
    }

    @Override
    public void onTransactionUpdate(EthTransaction tx, @Nullable JSONObject extra) {
        log.info("Got a new transaction {}", tx.getHashAsString());
        addNewTransaction(tx);
        queueOnWalletChanged();
        // a mined token call: read the balances of the tokens it touches
        List<CoinType> tokens = new ArrayList<>();
        // The list is built here, on the callback thread. availableSubTypes also loads the coin's
        // contracts first.
        for (CoinType type : availableSubTypes()) {
            if (type instanceof ERC20Token && ERC20Transaction.concerns(tx, (ERC20Token) type)) {
                tokens.add(type);
            }
        }
        // A pending token transaction does not change on-chain balances, so balances are read only
        // once it appears in a block (height above 0).
        if (!tokens.isEmpty() && tx.getAppearedAtChainHeight() > 0) {
            sExecutor.execute(() -> updateBalances(tokens));
        }
    }

    @Override
    public void onTransactionBroadcast(EthTransaction tx) {
        log.info("Transaction sent {}", tx.getHashAsString());
        // The pending copy is stored and the nonce advances at once, so a second send right away
        // gets the next nonce. The mined copy replaces it later.
        addNewTransaction(tx);
        queueOnWalletChanged();
    }

    // sending

    @Override
    public void estimateFee(FeePriority feePriority, FeeEstimationListener feeEstimationListener) {
        EthServerClient connection = mConnection;
        if (connection != null) {
            connection.estimateFee(feePriority, feeEstimationListener);
        } else {
            // Without a connection the base class estimate is used.
            super.estimateFee(feePriority, feeEstimationListener);
        }
    }

    @Override
    public SendRequest getSendToRequest(EthAddress destination, Value amount, @Nullable byte[] contractData)
            throws WalletAccountException {
        // EthSendRequest.to rejects an amount that is not in this account's coin.
        return EthSendRequest.to(this, destination, amount, contractData);
    }

    @Override
    public SendRequest getEmptyWalletRequest(EthAddress destination, @Nullable byte[] contractData)
            throws WalletAccountException {
        return EthSendRequest.emptyWallet(this, destination, contractData);
    }

    /** Estimates the gas unless a gas limit is set, builds the transaction and checks the balance pays for it. */
    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        // A request of any other class is refused with WalletAccountException before anything is
        // estimated.
        EthSendRequest ethRequest = checkSendRequest(request);
        if (request.getGasLimit() == null) {
            EthServerClient connection = mConnection;
            // Without a gas limit the server must estimate one synchronously, so this path cannot
            // run offline.
            if (connection == null) {
                throw new WalletAccountException("No connection available");
            }
            connection.estimateGasSync(ethRequest);
        } else {
            // A gas limit that was set is used as is, and updateGasLimit builds the transaction
            // from it.
            ethRequest.updateGasLimit(request.getGasLimit());
        }
        EthTransaction tx = ethRequest.getTx(true);
        // The cost is the amount plus the transaction's fee. For example, with a balance of 1.0
        // and a cost of 1.00042, the exception reports the 0.00042 that is missing.
        Value cost = tx.value.add(tx.getFee());
        Value balance = getBalance();
        if (balance.isLessThan(cost)) {
            throw new WalletAccountException(new InsufficientMoneyException(cost.subtract(balance), getName()));
        }
        // The request is marked completed before signing because signTransaction refuses a request
        // that is not completed.
        request.setCompleted(true);
        if (request.signTransaction) {
            signTransaction(request);
        }
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        Preconditions.checkArgument(request.isCompleted(), "Send request is not completed");
        EthTransaction tx = Preconditions.checkNotNull(checkSendRequest(request).getTx());
        // For an encrypted account the request must carry its aesKey, otherwise privateKey fails
        // its null check.
        tx.sign(privateKey(request.aesKey));
    }

    private EthSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        if (!(request instanceof EthSendRequest)) {
            throw new WalletAccountException("Incompatible request " + request.getClass().getName()
                    + ", expected " + EthSendRequest.class.getName());
        }
        return (EthSendRequest) request;
    }

    /** The account key's private key, decrypted with aesKey when the account is encrypted. */
    private byte[] privateKey(@Nullable KeyParameter aesKey) {
        EthFamilyKey keys = mKeys;
        if (keys.isEncrypted()) {
            // Only the local variable takes the decrypted key set; the mKeys field is not
            // reassigned here.
            keys = keys.toDecrypted(Preconditions.checkNotNull(aesKey, "The account is encrypted"));
        }
        return keys.getAccountPrivateKey();
    }

    @Override
    public AppResult<EthTransaction> broadcastTxSync(EthTransaction tx) {
        EthServerClient connection = mConnection;
        // A connection object that is not yet connected is treated as no connection, and no
        // broadcast listener is called.
        if (connection != null && isConnected()) {
            AppResult<EthTransaction> result = connection.broadcastTxSync(tx);
            if (result.isSuccess()) {
                // On success the transaction goes through onTransactionBroadcast, which stores it
                // as pending and advances the nonce.
                onTransactionBroadcast(tx);
            } else {
                onTransactionBroadcastError(tx);
            }
            return result;
        }
        return new AppResult<>(new TransactionBroadcastException("No connection available"));
    }

    // contracts

    @Nullable
    public EthContract getContract(String contractAddress) {
        // Normalizing first lets mixed case or a missing "0x" find the same contract. The coin
        // type must be an EthFamily for this cast to work.
        return ((EthFamily) mCoinType).getContract(EthContract.normalizeAddress(contractAddress));
    }

    @Nullable
    public EthContract getContract(ERC20Token token) {
        return getContract(token.getAddress());
    }

    @Nullable
    public EthContract getContract(AbstractAddress address) {
        return getContract(address.toString());
    }

    public Collection<EthContract> getContracts() {
        return ((EthFamily) mCoinType).getContracts();
    }

    @Override
    public void onConnection(BlockchainConnection connection) {
        super.onConnection(connection);
        for (String contract : mContractSubscriptions) {
            // Every contract subscribed earlier is subscribed again on the new connection.
            mConnection.subscribeToContract(contract, this);
        }
    }

    /** Asks the server for the contract's events (now and after every reconnection). */
    public void subscribeToContract(String contractAddress) {
        String address = EthContract.normalizeAddress(contractAddress);
        // The address is stored even with no connection, so onConnection subscribes it later.
        // Normalizing makes repeat calls collapse into one set entry.
        mContractSubscriptions.add(address);
        EthServerClient connection = mConnection;
        if (connection != null) {
            connection.subscribeToContract(address, this);
        }
    }

    /**
     * Calls a contract function on the server and waits for the result: eth_call for a constant function,
     * eth_estimateGas for the others. The result is kept as the function's latest history item.
     */
    public void callContractFunction(String contractAddress, String functionName, Value value, Object... args) {
        EthContract contract = getContract(contractAddress);
        if (contract == null) {
            // An unknown contract is only logged, and nothing is stored.
            log.warn("Unknown contract {}", contractAddress);
            return;
        }
        try {
            keepHistory(contract, contractEvent(contract, functionName, value, args));
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /** The contract_event message of a call, with the server's "result" added. */
    private JSONObject contractEvent(EthContract contract, String functionName, Value value, Object... args)
            throws Exception {
        EthServerClient connection = mConnection;
        if (connection == null) {
            throw new IOException("No connection available");
        }
        CallTransaction.Function function = contract.getContract().getByName(functionName);
        // The type name doubles as the key of the call object, giving
        // {"type":"eth_call","eth_call":{...}} or the same shape with eth_estimateGas.
        String type = function.constant ? "eth_call" : "eth_estimateGas";
        // The value goes out as "0x" hex, so zero becomes "0x0". The data is hex without "0x",
        // unlike EthSendRequest.getJsonDetails.
        JSONObject call = new JSONObject()
                .put("from", mAddress.toString())
                .put("to", contract.getContractAddress())
                .put("value", "0x" + value.getBigInt().toString(16))
                .put("data", Hex.toHexString(function.encode(args)));
        JSONObject event = new JSONObject()
                .put("msg", "contract_event")
                .put("type", type)
                .put("address", contract.getContractAddress())
                .put("function", functionName)
                .put(type, call);
        // The server's reply is added under "result", which keepHistory and updateBalances read
        // back.
        return event.put("result", connection.callContractSync(event));
    }

    private void keepHistory(EthContract contract, JSONObject event) {
        // parseResult may return null, and then nothing is stored. Each stored result is a new
        // row, so the history grows with every call.
        EthContractHistoryItem item = EthContractHistoryItem.parseResult(contract, event);
        if (item != null) {
            getDbContractHistory().insert(item);
        }
    }

    private ObjectRepository<EthContractHistoryItem> getDbContractHistory() {
        return getNitriteDb().getRepository(EthContractHistoryItem.class);
    }

    @Nullable
    public EthContractHistoryItem getLatestFunctionHistory(String contractAddress, String functionName) {
        // The address is normalized before matching. Sorting by timestamp descending with a limit
        // of one gives the newest item, or null if there is none.
        return getDbContractHistory().find(
                ObjectFilters.and(
                        ObjectFilters.eq("contractAddress", EthContract.normalizeAddress(contractAddress)),
                        ObjectFilters.eq("functionName", functionName)),
                FindOptions.sort("timestamp", SortOrder.Descending).thenLimit(0, 1)).firstOrDefault();
    }

    /** A contract event the server pushed: one that carries a call result is kept in the history. */
    @Override
    public void onEvent(JSONObject eventData) {
        EthContract contract = getContract(eventData.optString("address"));
        // Events for unknown contracts, or without both "function" and "result", are not stored,
        // but listeners are still told of every event.
        if (contract != null && eventData.has("function") && eventData.has("result")) {
            keepHistory(contract, eventData);
        }
        queueOnWalletChanged();
    }

    /** The coin's tokens: its contracts are read first (the default ones included), registering them. */
    @Override
    public List<CoinType> availableSubTypes() {
        getContracts();
        return super.availableSubTypes();
    }

    @Override
    public List<CoinType> favoriteSubTypes() {
        getContracts();
        return super.favoriteSubTypes();
    }

    /** The coin or one of its ERC-20 tokens. */
    @Override
    public CoinType getCoinType(String coinId) throws UnsupportedCoinTypeException {
        // Tokens are searched one by one first. An id that matches none of them falls through to
        // the base class, which handles the coin itself or throws.
        for (CoinType type : availableSubTypes()) {
            if (type.getId().equals(coinId)) {
                return type;
            }
        }
        return super.getCoinType(coinId);
    }

    /** Reads the ERC-20 balances (balanceOf) of the favourite tokens, or of all known ones. */
    @Override
    public void updateBalances(boolean favorites) {
        updateBalances(favorites ? favoriteSubTypes() : availableSubTypes());
    }

    private void updateBalances(List<CoinType> types) {
        boolean updated = false;
        for (CoinType type : types) {
            if (type instanceof ERC20Token) {
                try {
                    EthContract contract = getContract((ERC20Token) type);
                    // balanceOf is constant in the ERC-20 ABI, so this becomes an eth_call with
                    // zero value, and the server reply comes back under "result".
                    String result = contractEvent(contract, "balanceOf", mCoinType.zeroCoin(), mAddress.toString())
                            .getString("result");
                    // The hex reply is turned into bytes and then into a BigInteger in the token's
                    // smallest unit. For example, a reply ending in 64 hex gives 100 units.
                    saveBalance(type, type.value(ByteUtil.bytesToBigInteger(ByteUtil.fromHexString(result))));
                    updated = true;
                } catch (Exception e) {
                    CrashReporter.getInstance().logException(e);
                }
            }
        }
        // Listeners are told once per run, and only if at least one balance was saved.
        if (updated) {
            queueOnNewBalance();
        }
    }

    // signing (65-byte hex signature r ‖ s ‖ v set on the message)

    /** EIP-191 personal message: the message is hex data, or text if it is not hex. */
    public void personalSign(SignedMessage message, @Nullable KeyParameter aesKey) {
        String text = message.getMessage();
        // Hex text is signed as the bytes it stands for; anything else is signed as its UTF-8
        // bytes.
        byte[] data = HEX.matcher(text).matches() ? Hex.decode(text) : text.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count in decimal, not the character count. The text "héllo" is 6
        // UTF-8 bytes, so the prefix ends in "\n6", while the hex "0a0b" gives "\n2".
        byte[] prefix = ("\u0019Ethereum Signed Message:\n" + data.length).getBytes(StandardCharsets.UTF_8);
        sign(message, HashUtil.sha3(Arrays.concatenate(prefix, data)), aesKey);
    }

    /** eth_sign as geth signs since 1.5: the same prefixed hash as personal_sign. */
    public void newGethSignMessage(SignedMessage message, @Nullable KeyParameter aesKey) {
        // The hash is identical to personalSign's, so the two produce the same signature for the
        // same message.
        personalSign(message, aesKey);
    }

    /** EIP-712: the message is the typed data JSON. */
    public void signTypedData(SignedMessage message, @Nullable KeyParameter aesKey) {
        TypedData typedData;
        try {
            typedData = new ObjectMapper().readValue(message.getMessage(), TypedData.class);
        } catch (IOException e) {
            // JSON that does not parse or map to TypedData is rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Not EIP-712 typed data", e);
        }
        // hashToSign supplies the 32-byte digest, and the same signing path as personal messages
        // handles it from there.
        sign(message, typedData.hashToSign(), aesKey);
    }

    private void sign(SignedMessage message, byte[] hash, @Nullable KeyParameter aesKey) {
        // The private key comes from privateKey, so an encrypted account needs aesKey here as
        // well.
        ECKey.ECDSASignature signature = ECKey.fromPrivate(privateKey(aesKey)).sign(hash);
        message.setSignature(Hex.toHexString(signature.toByteArray()));
    }

    /** Sends a DApp's JSON-RPC request to the server's node and returns the JSON-RPC response. */
    public String gethProxy(String jsonRpcRequest) throws Exception {
        EthServerClient connection = mConnection;
        if (connection == null) {
            throw new IOException("No connection available");
        }
        // The request must be a JSON object, otherwise the JSONObject constructor throws. The
        // server's reply is returned as its JSON text.
        return connection.gethProxySync(new JSONObject(jsonRpcRequest)).toString();
    }
}
