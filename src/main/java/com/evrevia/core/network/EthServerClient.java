package com.evrevia.core.network;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AccountContractEventListener;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.EthBlockchainConnection;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.families.ethereum.EthSendRequest;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the Ethereum-family websocket server for one account (AionServerClient extends it).
 *
 * <p>Requests are JSON objects with a "msg" (WebSocketService adds an "id"); the server answers with the same
 * "id" and a "result", or an "error". Amounts, gas and nonces are "0x" hex; "data" in contract_event objects is
 * hex without "0x" (as EthContractHistoryItem reads it).
 * <ul>
 * <li>{"msg":"subscribe","address"} → result {"height","timestamp","balance","nonce"}: the tip and the
 * account state; afterwards the server pushes the messages below for the address.</li>
 * <li>{"msg":"history","address","height"} → result [tx, …]: the account's transactions from that block height
 * on, pending ones included. A tx is {hash, from, to, value, gas, gasPrice, nonce, input} plus, once mined,
 * {blockNumber, timestamp (seconds), blockHash, transactionIndex, gasUsed, logs:[{address, topics, data}]}.</li>
 * <li>{"msg":"broadcast_tx","raw_tx":hex} → result "0x" + the transaction hash.</li>
 * <li>{"msg":"contract_event","type":"eth_estimateGas","eth_estimateGas":{from,to,value,data,gasPrice}}
 * → result gas; {"msg":"contract_event","type":"eth_gasPrice"} → result gas price in wei;
 * {"msg":"contract_event","type":"eth_call","address","function","eth_call":{from,to,value,data}} → result the
 * returned data.</li>
 * <li>{"msg":"subscribe_contract","address"}: the server then pushes the contract's events.</li>
 * <li>{"msg":"geth_proxy","request":{JSON-RPC request}} → result the JSON-RPC response of an Ethereum node.</li>
 * </ul>
 * Pushed (no "id"): {"msg":"block","height","timestamp"}; {"msg":"balance","balance","nonce"} where nonce is the
 * last nonce the account used, pending transactions included, "" if none; {"msg":"transaction", …tx fields}; {"msg":"contract_event","address",…}
 * for a subscribed contract (one that carries "function", its call object and "result" goes to the contract's
 * history).
 */
public class EthServerClient<W extends WalletAccount, T extends AbstractTransaction, A extends AbstractAddress>
        extends AbstractWebSocketServerClient<W, T, A> implements EthBlockchainConnection<T, A> {
    private static final Logger log = LoggerFactory.getLogger(EthServerClient.class);
    private static final long REQUEST_TIMEOUT = 15L;

    private final Map<String, AccountContractEventListener> mContractListeners = new ConcurrentHashMap<>();

    public EthServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(coinId, coinAddress, connectivityHelper);
    }

    public EthServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, W account) {
        super(coinId, coinAddress, connectivityHelper, account);
    }

    /** Sends a request and waits for its reply; an "error" reply throws. */
    private JSONObject requestSync(JSONObject message) throws Exception {
        // Read once into a local, so a reconnect that swaps mWebSocket cannot change it between
        // the null check and the call.
        WebSocketService webSocket = mWebSocket;
        if (webSocket == null) {
            throw new IOException("Not connected");
        }
        // Blocks the calling thread for up to REQUEST_TIMEOUT (15) seconds; a timeout throws, as
        // any Exception does.
        JSONObject reply = webSocket.request(message).get(REQUEST_TIMEOUT, TIMEOUT_UNITS);
        // An "error" key holding JSON null counts as success.
        if (reply.has("error") && !reply.isNull("error")) {
            throw new IOException(reply.get("error").toString());
        }
        return reply;
    }

    /** Sends a request; the reply's result goes to the handler on the network executor. */
    private void request(JSONObject message, Consumer<JSONObject> onReply, Consumer<Throwable> onFailure) {
        WebSocketService webSocket = mWebSocket;
        if (webSocket == null) {
            onFailure.accept(new IOException("Not connected"));
            return;
        }
        ListenableFuture<JSONObject> future = webSocket.request(message);
        Futures.addCallback(future, new FutureCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject reply) {
                try {
                    // Failures inside the handler, such as a JSONException from a missing field,
                    // go to onFailure instead of being lost in the future.
                    if (reply.has("error") && !reply.isNull("error")) {
                        throw new IOException(reply.get("error").toString());
                    }
                    onReply.accept(reply);
                } catch (Exception e) {
                    onFailure.accept(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onFailure.accept(t);
            }
        }, getNetworkExecutor());
    }

    private static void logFailure(Throwable t) {
        log.info("Request failed: {}", t.getMessage());
        CrashReporter.getInstance().logException(t instanceof Exception ? (Exception) t : new Exception(t));
    }

    private static BigInteger hexNumber(String hex) {
        // Removes every "0x", not only a prefix: "0x1f4" gives 500. A bare "0x" leaves an empty
        // string, which throws NumberFormatException.
        return new BigInteger(hex.replace("0x", ""), 16);
    }

    private BlockHeader blockHeader(JSONObject block) throws JSONException {
        return new BlockHeader(type, block.getLong("timestamp"), block.getInt("height"));
    }

    @Override
    public void subscribeToBlockchainImpl() {
        // One subscribe reply carries both the tip and the account state, so it updates the block
        // and the balance together.
        request(new JSONObject().put("msg", "subscribe").put("address", mAddress.toString()), reply -> {
            JSONObject state = reply.getJSONObject("result");
            mListener.onNewBlock(blockHeader(state));
            newBalanceMessage(state);
        }, EthServerClient::logFailure);
    }

    /** Package-private hook (AionServerClient overrides it). */
    void newBalanceMessage(JSONObject newBalanceJson) throws JSONException {
        Value newBalance = type.value(hexNumber(newBalanceJson.getString("balance")));
        log.info("New balance {}", newBalance);
        // The listener hears of the balance only when it changed, or while the account is still
        // loading. The nonce is stored on every message.
        if (!mAccount.getBalance().equals(newBalance) || mAccount.isLoading()) {
            mListener.onAccountStatusUpdate(new AccountStatus(newBalanceJson.getString("balance")));
        }
        ((EthFamilyWallet) mAccount).setNonce(newBalanceJson.optString("nonce", ""));
    }

    /**
     * The account's transaction type built from the server's JSON: the type the account stores (EthTransaction,
     * or AionTransaction for an Aion account), through its (account, CoinType, JSONObject) constructor.
     */
    @SuppressWarnings("unchecked")
    private T newTransaction(JSONObject json) throws Exception {
        // The first public constructor matching (account supertype, CoinType, JSONObject) wins.
        // Without one, every transaction message fails.
        Class<?> txClass = mAccount.getDbTransactions().getType();
        for (Constructor<?> constructor : txClass.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == 3 && params[0].isInstance(mAccount) && params[1] == CoinType.class
                    && params[2] == JSONObject.class) {
                return (T) constructor.newInstance(mAccount, type, json);
            }
        }
        throw new IllegalStateException(txClass + " has no (account, CoinType, JSONObject) constructor");
    }

    @Override
    public void onNotification(JSONObject message) {
        try {
            switch (message.optString("msg")) {
                case "block":
                    // Account messages are dropped while no listener is set; contract events do
                    // not need one.
                    if (mListener != null) mListener.onNewBlock(blockHeader(message));
                    break;
                case "balance":
                    if (mListener != null) newBalanceMessage(message);
                    break;
                case "transaction":
                    if (mListener != null) mListener.onTransactionUpdate(newTransaction(message), null);
                    break;
                case "contract_event":
                    AccountContractEventListener listener =
                            mContractListeners.get(EthContract.normalizeAddress(message.optString("address")));
                    if (listener != null) listener.onEvent(message);
                    break;
                default:
                    log.warn("Unexpected message {}", message);
            }
        } catch (Exception e) {
            // Any failure is reported and swallowed, so one malformed message does not propagate
            // to the caller.
            CrashReporter.getInstance().logException(e);
        }
    }

    @Override
    public void getHistoryTx(AccountStatus accountStatus, AccountBlockchainEventListener<T> eventListener) {
        JSONObject request = new JSONObject()
                .put("msg", "history")
                .put("address", mAddress.toString())
                .put("height", mAccount.getTxLastBlockSeenHeight());
        request(request, reply -> {
            JSONArray txs = reply.getJSONArray("result");
            List<T> transactions = new ArrayList<>(txs.length());
            for (int i = 0; i < txs.length(); i++) {
                try {
                    transactions.add(newTransaction(txs.getJSONObject(i)));
                } catch (Exception e) {
                    // One bad transaction fails the whole batch: the exception reaches logFailure
                    // through request, and onTransactionHistory is not called.
                    throw new IllegalStateException("Bad transaction " + txs.get(i), e);
                }
            }
            eventListener.onTransactionHistory(transactions, accountStatus);
        }, EthServerClient::logFailure);
    }

    @Override
    public AppResult<T> broadcastTxSync(T tx) {
        try {
            JSONObject reply = requestSync(new JSONObject()
                    .put("msg", "broadcast_tx")
                    .put("raw_tx", Hex.toHexString(tx.getRawTx())));
            // The server's hash is compared case-insensitively without "0x". A different hash is
            // returned as a failure.
            String hash = reply.getString("result").replace("0x", "");
            if (!hash.equalsIgnoreCase(tx.getHashAsString())) {
                return new AppResult<>(new TransactionBroadcastException(
                        "Server returned hash " + hash + " for transaction " + tx.getHashAsString()));
            }
            return new AppResult<>(tx);
        } catch (Exception e) {
            log.info("Broadcast of {} failed: {}", tx.getHashAsString(), e.getMessage());
            // Broadcast never throws; every failure comes back inside the AppResult.
            return new AppResult<>(new TransactionBroadcastException(e.getMessage()));
        }
    }

    /** The network's gas price: 4/5 of it for LOW, 5/4 for HIGH. */
    @Override
    public void estimateFee(WalletAccount.FeePriority feePriority, FeeEstimationListener listener) {
        JSONObject request = new JSONObject().put("msg", "contract_event").put("type", "eth_gasPrice");
        request(request, reply -> {
            Value price = type.value(hexNumber(reply.getString("result")));
            if (feePriority == WalletAccount.FeePriority.LOW) {
                // Multiplies before dividing to keep precision: a gas price of 20 gives 16 for LOW
                // and 25 for HIGH.
                price = price.multiply(4).divide(5);
            } else if (feePriority == WalletAccount.FeePriority.HIGH) {
                price = price.multiply(5).divide(4);
            }
            listener.onFeeEstimation(feePriority, new AppResult<>(price));
        }, t -> listener.onFeeEstimation(feePriority,
                new AppResult<>(t instanceof Exception ? (Exception) t : new Exception(t))));
    }

    /** Asks the server for the gas the request needs and builds its transaction with it. */
    public void estimateGasSync(SendRequest req) throws WalletAccount.WalletAccountException {
        EthSendRequest request = (EthSendRequest) req;
        try {
            JSONObject reply = requestSync(new JSONObject()
                    .put("msg", "contract_event")
                    .put("type", "eth_estimateGas")
                    .put("eth_estimateGas", request.getJsonDetails()));
            BigInteger gasLimit = hexNumber(reply.getString("result"));
            // An estimate above MAX_GAS_LIMIT is rejected rather than applied to the request.
            if (gasLimit.compareTo(EthFamilyWallet.MAX_GAS_LIMIT) > 0) {
                throw new WalletAccount.WalletAccountException("Gas limit too high");
            }
            request.updateGasLimit(gasLimit);
        } catch (WalletAccount.WalletAccountException e) {
            throw e;
        } catch (Exception e) {
            throw new WalletAccount.WalletAccountException(e);
        }
    }

    /** Sends an eth_call or eth_estimateGas contract_event message and returns its result. */
    public String callContractSync(JSONObject contractEvent) throws Exception {
        // toString covers results that are a string as well as JSON objects or arrays.
        return requestSync(contractEvent).get("result").toString();
    }

    /** Passes a JSON-RPC request to the server's Ethereum node; returns the node's JSON-RPC response. */
    public JSONObject gethProxySync(JSONObject jsonRpcRequest) throws Exception {
        return requestSync(new JSONObject().put("msg", "geth_proxy").put("request", jsonRpcRequest))
                .getJSONObject("result");
    }

    /** Listens to the contract's events; the account subscribes again after each reconnection. */
    @Override
    public void subscribeToContract(String contractId, AccountContractEventListener eventListener) {
        String address = EthContract.normalizeAddress(contractId);
        // The listener is stored before subscribing, so events pushed right after the reply find
        // it. It stays stored even if the subscribe request fails.
        mContractListeners.put(address, eventListener);
        request(new JSONObject().put("msg", "subscribe_contract").put("address", address),
                reply -> log.info("Subscribed to contract {}", address), EthServerClient::logFailure);
    }
}
