/*
 * Maintains a JSON-RPC 2.0 session over a WebSocket with a wallet service for one CryptoNote
 * account, and turns server pushes into account updates. setupNetworkClient builds the socket,
 * startNetworkClientAsync connects it, and the socket listener feeds every text frame to
 * parseMessage. parseMessage either routes a reply by its id to a waiting future or callback, or
 * dispatches a typed notification to the notify* methods, which call into the account. Outgoing
 * calls go through sendJRPCRequest. Processing errors are logged locally and also sent back to the
 * server through the remoteLog methods.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppException;
import com.evrevia.app.AppResult;
import com.evrevia.core.Preconditions;
import com.evrevia.core.crypto.monerokey.MoneroKey;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.ConnectionEventListener;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.network.interfaces.UTXOBlockchainEventListener;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.cryptonote.CnAccount;
import com.evrevia.core.wallet.families.cryptonote.CnAddress;
import com.evrevia.core.wallet.families.cryptonote.CnBlockchainConnection;
import com.evrevia.core.wallet.families.cryptonote.CnTransaction;
import com.evrevia.core.wallet.families.cryptonote.Constants;
import com.evrevia.core.wallet.families.cryptonote.Crypto;
import com.evrevia.core.wallet.families.cryptonote.ECIES;
import com.evrevia.core.wallet.families.cryptonote.Hash;
import com.evrevia.core.wallet.families.cryptonote.SecretKey;
import com.evrevia.core.wallet.families.cryptonote.TxWithStatusOut;
import com.evrevia.core.wallet.families.cryptonote.Utils;
import com.evrevia.core.wallet.families.cryptonote.WalletTransactions;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import mjson.Json;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CnServerClient extends ServerClientBase implements CnBlockchainConnection {
    private static final Logger log = LoggerFactory.getLogger(CnServerClient.class);
    private static final String SERVICE_PROTO = "ws";
    private static final String SERVICE_PROTO_SECURE = "wss";
    private static final String SERVICE_URI_TEMPLATE = "%s://%s:%d/%s?address=%s&view_key=%s";
    /**
     * Source of request ids: getAndIncrement hands out 0, 1, 2 and so on, so concurrent callers
     * never share an id within one client instance.
     */
    private AtomicLong idCounter = new AtomicLong();
    private final CnAccount account;
    @Nullable
    private WebSocket ws;
    /**
     * Pending synchronous requests, keyed by JSON-RPC id; an entry is added only when
     * sendJRPCRequest gets no callback, and is removed when its reply arrives.
     */
    private final ConcurrentHashMap<Long, SettableFuture<Json>> callers = new ConcurrentHashMap<Long, SettableFuture<Json>>();

    /** json-rpc specific */
    public static final String JRPC_TAG_JSONRPC = "jsonrpc";
    public static final String JRPC_TAG_JSONRPC_VALUE = "2.0";
    public static final String JRPC_TAG_METHOD = "method";
    public static final String JRPC_TAG_ID = "id";
    public static final String JRPC_TAG_PARAMS = "params";
    public static final String JRPC_TAG_ERROR = "error";
    public static final String JRPC_TAG_MESSAGE = "message";
    public static final String JRPC_TAG_RESULT = "result";

    // tx
    public static final String JRPC_TAG_RAW_TX = "raw_tx";

    // notifications
    public static final String JRPC_TAG_TYPE = "type";
    public static final String JRPC_TAG_STATUS = "status";
    public static final String JRPC_TAG_TX_HASH = "tx_hash";
    public static final String JRPC_TAG_KEY_IMAGE = "key_image";
    public static final String JRPC_TAG_VOUT_INDEX = "vout_index";
    public static final String JRPC_TAG_HEIGHT = "height";
    public static final String JRPC_TAG_TX_IDX = "tx_idx";
    public static final String JRPC_TAG_TIMESTAMP = "timestamp";
    public static final String JRPC_TAG_INFO = "info";
    public static final String JRPC_TAG_KEY_IMAGES = "key_images";

    // remote log
    public static final String JRPC_TAG_LEVEL = "level";

    public static final String JRPC_VAL_LOG_INFO = "info";
    public static final String JRPC_VAL_LOG_ERROR = "error";

    // USER COMMANDS
    public static final String JRPC_METHOD_GET_HISTORY = "blockchain.address.get_history";
    public static final String JRPC_METHOD_GET_TRANSACTION = "blockchain.transaction.get";
    public static final String JRPC_METHOD_BROADCAST_TX = "blockchain.transaction.broadcast";
    public static final String JRPC_METHOD_SET_KEY_IMAGES = "blockchain.transaction.set_key_images";
    public static final String JRPC_METHOD_BUILD_TX = "blockchain.transaction.build";
    public static final String JRPC_METHOD_SET_TX_INFO = "account.transaction.set_info";
    public static final String JRPC_METHOD_GET_TXS_MISSING_DATA = "account.transaction.get_txs_missing_data";
    public static final String JRPC_METHOD_LOG_REMOTE = "account.log";

    private enum MonerumNotificationType {
        status,
        new_block,
        new_tx,
        dropped_pool_tx,
        reorg;

        /**
         * Runs the notify* handler that matches this constant; exactly one of the checks matches
         * for any constant.
         */
        public void process(CnServerClient sc, Json params) {
            if (this == status) {
                sc.notifyStatus(params);
            }
            if (this == new_block) {
                sc.notifyNewBlock(params);
            }
            if (this == new_tx) {
                sc.notifyNewTx(params);
            }
            if (this == dropped_pool_tx) {
                sc.notifyDroppedPoolTx(params);
            }
            if (this == reorg) {
                sc.notifyReorg(params);
            }
        }
    }

    @Override
    public void estimateFee(WalletAccount.FeePriority priority, FeeEstimationListener listener) {
        // Answers at once, on the calling thread, with an error result carrying
        // ERR_NOT_IMPLEMENTED instead of a fee value.
        listener.onFeeEstimation(priority, new AppResult(new AppException("Fee estimation is not implemented", "ERR_NOT_IMPLEMENTED")));
    }

    /**
     * Fluent builder for the parameters of the server-side transaction build call; verify should
     * return OK before toJson is sent with buildCnTransaction.
     */
    public static class TxRequest {
        public enum STATUS {
            OK,
            ERR_INVALID_PRIORITY,
            ERR_INVALID_RINGSIZE,
            ERR_INVALID_PAYMENTID_LEN,
            ERR_DESTS_EMPTY,
            ERR_NO_OUTPUT_TXS,
        }

        private Constants.Priority priority = Constants.Priority.UNIMPORTANT;
        /**
         * Only a ring size of 11 passes verify, and no setter changes it.
         */
        private int ringSize = 11;
        private String paymentId;
        /**
         * Outputs the server may spend, each a tx hash with its unspent output indexes and a miner
         * flag.
         */
        private List<TxWithStatusOut> txs = new ArrayList<>();
        /**
         * Keyed by address, so adding the same address twice keeps only the last amount.
         */
        private Map<String, Long> dests = new HashMap<>();
        private boolean emptyWallet;
        private int outputs;

        /**
         * Checks in a fixed order and returns the first failure, so a request with both a bad
         * payment id and no destinations reports ERR_INVALID_PAYMENTID_LEN.
         */
        public STATUS verify() {
            if (ringSize != 11) {
                return STATUS.ERR_INVALID_RINGSIZE;
            }

            // A null payment id is allowed; otherwise its length must be 8 or 32 characters, so a
            // 16-character id is rejected.
            if (paymentId != null && paymentId.length() != 32 && paymentId.length() != 8){
                return STATUS.ERR_INVALID_PAYMENTID_LEN;
            }

            if (dests.size() == 0){
                return STATUS.ERR_DESTS_EMPTY;
            }

            if (txs.size() == 0){
                return STATUS.ERR_NO_OUTPUT_TXS;
            }

            return STATUS.OK;
        }

        public TxRequest addOutputTx(String txHash, Set<Integer> unspent, boolean minerTx){
            TxWithStatusOut twso = new TxWithStatusOut(txHash, unspent, minerTx);
            txs.add(twso);
            return this;
        }

        public TxRequest addDestination(String address, Long amount) {
            dests.put(address, amount);
            return this;
        }

        public TxRequest setPaymentId(String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public TxRequest setPriority(Constants.Priority priority) {
            this.priority = priority;
            return this;
        }

        public TxRequest setEmptyWallet(boolean emptyWallet, int outputs) {
            this.emptyWallet = emptyWallet;
            this.outputs = outputs;
            return this;
        }

        /**
         * Example: one tx "ab.." with unspent {0, 2} and one destination of 1000 gives
         * transactions {"ab..": {"idxs": [0, 2], "miner_tx": false}} and destinations {addr:
         * 1000}.
         */
        public Json toJson(){
            Json res = Json.object()
                            .set("priority", priority.getValue())
                            .set("ring_size", ringSize)
                            .set("payment_id", paymentId);

            Json txso = Json.object();
            res.set("transactions", txso);
            for(TxWithStatusOut twso : txs){
                Json spentj = Json.array();
                for(Integer b : twso.unspent){
                    spentj.add((int)b);
                }

                txso.set(twso.txHash, Json.object()
                        .set("idxs", spentj)
                        .set("miner_tx", twso.minerTx)
                );
            }

            Json destsj = Json.object();
            res.set("destinations", destsj);
            for(Map.Entry<String, Long> dst : dests.entrySet()){
                destsj.set(dst.getKey(), dst.getValue());
            }

            res.set("empty_wallet", emptyWallet);
            // The outputs count goes into the request only when emptyWallet is true.
            if (emptyWallet){
                res.set("outputs", outputs);
            }

            return res;
        }
    }

    /**
     * Keeps the original request next to its callback so the callback receives the request
     * together with the reply.
     */
    static class JRPCCallbackInfo{
        Json req;
        JRPCCallback cb;

        public JRPCCallbackInfo(Json req, JRPCCallback cb){
            this.req = req;
            this.cb = cb;
        }
    }

    /**
     * Pending asynchronous requests keyed by id, filled by sendJRPCRequest when a callback is
     * given.
     */
    private final Map<Long, JRPCCallbackInfo> jrpcCallbacks = new ConcurrentHashMap<>();
    public static final String BALANCE = "balance";

    /**
     * Twenty seconds, used as the connect timeout and as the wait limit in buildCnTransaction and
     * broadcastTxSync.
     */
    private static final int TIMEOUT = 20000;
    private static final TimeUnit TIMEOUT_UNITS = TimeUnit.MILLISECONDS;


    public CnServerClient(String version, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, WalletAccount account) {
        super(version, coinAddress, connectivityHelper);
        // The account must be a CnAccount, or the cast throws ClassCastException here.
        this.account = (CnAccount)account;
    }

    @Override
    protected void setupNetworkClient(ServerAddress address) {
        // Any previous socket is closed and its pending requests dropped before a new one is
        // created.
        deleteNetworkClient();

        String accountSub = account.getReceiveAddress().toString();

        SecretKey svk = account.getSecretViewKey().getPrivateSecretKey();

        // Only this hash of the view key is logged, not the key itself.
        byte[] hsvk = Crypto.cn_fast_hash(svk.get());

        final String serverAddr = String.format(Locale.US, SERVICE_URI_TEMPLATE,
                address.isSecure() ? SERVICE_PROTO_SECURE : SERVICE_PROTO,
                address.getHost(), address.getPort(), address.getPath(), accountSub, svk.toHex());

        log.info("cn websocket connection for hsvk: " + Utils.toHex(hsvk));

        try {
            // Creates the socket without connecting it; startNetworkClientAsync opens it later.
            ws = new WebSocketFactory()
                    .setConnectionTimeout(TIMEOUT)
                    .createSocket(serverAddr)
                    .addListener(new WebSocketAdapter() {
                        public void onTextMessage(WebSocket websocket, String message) {
                            log.info(message);
                            // Every text frame, reply or notification, goes through parseMessage
                            // on the socket's callback thread.
                            parseMessage(message);
                        }

                        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                            log.info("monerum service connected");
                            onNetworkClientConnected();
                        }

                        public void onDisconnected(WebSocket websocket,
                                WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                            log.info("monerum service disconnected");
                            onNetworkClientDisconnected();
                        }

                        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                            log.info("monerum service connection error: " + exception.getMessage());
                            onNetworkClientDisconnected();
                        }
                    })
                    .addExtension("permessage-deflate");
        } catch (IOException e) {
            // A failure to create the socket reports the client as disconnected, and ws keeps the
            // null set by deleteNetworkClient.
            onNetworkClientDisconnected();
        }
    }

    @Override
    protected boolean isNetworkClientAvailable() {
        return ws != null;
    }

    @Override
    protected void startNetworkClientAsync() {
        if (ws != null) {
            // Connecting is only allowed while the socket is not open; an open socket fails this
            // state check.
            Preconditions.checkState(!ws.isOpen());
            ws.connectAsynchronously();
        }
    }

    @Override
    public void deleteNetworkClient() {
        if (ws != null) {
            ws.disconnect();
        }
        ws = null;

        // Requests still in flight are forgotten, so their callbacks never run and their futures
        // are never set; broadcastTxSync then ends on its timeout.
        jrpcCallbacks.clear();;
        callers.clear();
    }

    @Override
    protected BlockchainConnection getThisBlockchainConnection() {
        return this;
    }

    @Override
    public boolean isActivelyConnected() {
        return ws != null && ws.isOpen();
    }

    @Override
    public boolean isConnectionStable() {
        return isActivelyConnected();
    }

    /**
     * Replies are told apart from notifications by content: a message carrying error or result is
     * a reply, one with only params is a notification, and any other message is ignored.
     */
    private void parseMessage(String message) {
        try {
            Json msg = Json.read(message);

            if (!msg.has(JRPC_TAG_JSONRPC)) {
                String st = String.format("JSON RPC missing tag %s: %s", JRPC_TAG_JSONRPC, message);
                log.error(st);
                remoteLog_error(st);
            }

            if (!msg.at(JRPC_TAG_JSONRPC).asString().equals(JRPC_TAG_JSONRPC_VALUE)) {
                String st = String.format("JSON RPC incorrect version %s: %s", msg.at(JRPC_TAG_JSONRPC).asString(), message);
                log.error(st);
                remoteLog_error(st);
            }

            Long id = null;

            if (msg.has(JRPC_TAG_ID)) {
                // Ids are read as long to match the keys that sendJRPCRequest stores.
                id = msg.at(JRPC_TAG_ID).asLong();
            }

            if (msg.has(JRPC_TAG_ERROR) || msg.has(JRPC_TAG_RESULT)) {
                // could be a reply
                if (id != null) {
                    if (msg.has(JRPC_TAG_ERROR)) {
                        String st = String.format("JSON RPC returned error: %s", message);
                        log.error(st);
                        remoteLog_error(st);
                    }

                    // Synchronous callers are checked first; the entry is removed before the
                    // future is set so each reply completes the future once.
                    if (callers.containsKey(id)) {
                        SettableFuture<Json> future = callers.get(id);
                        callers.remove(id); // drop the caller immediately
                        future.set(msg);
                    } else {
                        JRPCCallbackInfo cbi = jrpcCallbacks.get(id);
                        if (cbi == null) {
                            String st = String.format("No request found with id %d: %s", id, message);
                            log.error(st);
                            remoteLog_error(st);
                        } else if (cbi.cb != null) {
                            // Absent result or error fields reach the callback as null, which the
                            // callbacks use to tell success from failure.
                            cbi.cb.process(cbi.req, msg.at(JRPC_TAG_RESULT), msg.at(JRPC_TAG_ERROR));
                        }
                    }

                } else {
                    // a reply without an id cannot be processed
                    String st = String.format("JSON RPC has no id, cannot process: %s", message);
                    log.error(st);
                    remoteLog_error(st);
                }
            } else if (msg.has(JRPC_TAG_PARAMS)) {
                // could be a notification
                if (id != null) {
                    // ids should not be assigned to notifications
                    log.warn(String.format("JSON RPC has id but only notifications are expected: %s", message));
                }

                // (else) notification, cannot ever reply
                Json params = msg.at(JRPC_TAG_PARAMS);

                // determine type
                if (!params.has(JRPC_TAG_TYPE)) {
                    String st = String.format("JSON RPC notification has no type: %s", message);
                    log.error(st);
                    remoteLog_error(st);
                    return;
                }

                MonerumNotificationType type;
                try {
                    // valueOf needs an exact, case-sensitive match with a constant name such as
                    // new_block; any other type is logged and dropped.
                    type = MonerumNotificationType.valueOf(params.at(JRPC_TAG_TYPE).asString());
                } catch (IllegalArgumentException ex) {
                    String st = String.format("JSON RPC notification unknown type: %s", message);
                    log.error(st);
                    remoteLog_error(st);
                    return;
                }

                type.process(this, params);
            }
        } catch(Exception e) {
            String st = String.format("Problem processing incoming message %s", message);
            log.error(st, e);
            remoteLog_error(st, e);
        }
    }

    private void notifyStatus(Json params) {
        if (!params.has(JRPC_TAG_STATUS)) {
            String st = String.format("status notification has no status: %s", params.toString());
            log.error(st);
            remoteLog_error(st);
            return;
        }

        String statusHash = params.at(JRPC_TAG_STATUS).asString();
        // Status notifications also refresh block data, so their params must carry a bc_info
        // object as notifyNewBlock expects.
        account.notifyStatus(statusHash);

        notifyNewBlock(params);
    }

    private void notifyNewBlock(Json params) {
        log.info("new block");

        BlockHeader header = null;
        // The block height is read from bc_info.height; the second argument is always 0.
        header = new BlockHeader(type, 0, params.at("bc_info").at(JRPC_TAG_HEIGHT).asInteger());

        // The address status update is handed to the account's worker via execute, while
        // onNewBlock runs on this thread.
        account.getWorker().execute(() -> {
            account.onAddressStatusUpdate(new AddressStatus<>(account.getReceiveAddress(), params.at("bc_info").toString()));
        });
        account.onNewBlock(header);
    }

    private void notifyNewTx(Json params) {
        if (!params.has(JRPC_TAG_STATUS)) {
            String st = String.format("new tx notification has no status: %s", params.toString());
            log.error(st);
            remoteLog_error(st);
            return;
        }

        Hash txHash = null;
        if (!params.has(JRPC_TAG_TX_HASH)) {
            log.warn(String.format("new tx notification has no tx hash: %s", params.toString()));
        } else {
            txHash = new Hash(params.at(JRPC_TAG_TX_HASH).asString());
        }

        // Height, tx_idx and timestamp are required; if one is missing, at returns null and the
        // read throws, ending in the catch of parseMessage.
        String statusHash = params.at(JRPC_TAG_STATUS).asString();
        int height = params.at(JRPC_TAG_HEIGHT).asInteger();
        int txIdx = params.at(JRPC_TAG_TX_IDX).asInteger();
        long timestamp = params.at(JRPC_TAG_TIMESTAMP).asLong();

        // Without a tx hash only the status hash is passed on.
        if (txHash != null) {
            account.notifyNewTx(statusHash, txHash, height, txIdx, timestamp);
        } else {
            account.notifyStatus(statusHash);
        }
    }

    private void notifyDroppedPoolTx(Json params) {
        if (!params.has(JRPC_TAG_STATUS)) {
            String st = String.format("dropped pool tx notification has no status: %s", params.toString());
            log.error(st);
            remoteLog_error(st);
            return;
        }

        if (!params.has(JRPC_TAG_TX_HASH)) {
            String st = String.format("dropped pool tx notification has no tx hash: %s", params.toString());
            log.error(st);
            remoteLog_error(st);
            return;
        }

        Hash txHash = null;
        if (!params.has(JRPC_TAG_TX_HASH)) {
            log.warn(String.format("new tx notification has no tx hash: %s", params.toString()));
        } else {
            txHash = new Hash(params.at(JRPC_TAG_TX_HASH).asString());
        }

        // Both status and hash have been checked above, so this point is reached only with both
        // present.
        String statusHash = params.at(JRPC_TAG_STATUS).asString();

        if (txHash != null) {
            account.notifyDroppedPoolTx(statusHash, txHash);
        } else {
            account.notifyStatus(statusHash);
        }
    }

    private void notifyReorg(Json params) {
        if (!params.has(JRPC_TAG_STATUS)) {
            String st = String.format("reorg notification has no status: %s", params.toString());
            log.error(st);
            remoteLog_error(st);
            return;
        }

        // Height is optional; without it the account only gets the new status hash.
        Integer height = null;
        if (!params.has(JRPC_TAG_HEIGHT)) {
            log.warn(String.format("reorg tx notification has no height: %s", params.toString()));
        } else {
            height = params.at(JRPC_TAG_HEIGHT).asInteger();
        }

        String statusHash = params.at(JRPC_TAG_STATUS).asString();

        if (height != null) {
            account.notifyReorg(statusHash, height);
        } else {
            account.notifyStatus(statusHash);
        }
    }

    @Override
    public void getBlock(int height, UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {

    }

    @Override
    public void subscribeToBlockchain(UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {

    }

    @Override
    public void subscribeToAddresses(List<CnAddress> coinAddresses, UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {

    }

    @Override
    public void getHistoryTx(AddressStatus<CnAddress> status, UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {
    }

    /**
     * Asks the server for the account history with empty params and delivers it to the listener as
     * one list.
     */
    public void getCnHistory(AddressStatus<CnAddress> status, UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {
        sendJRPCRequest(JRPC_METHOD_GET_HISTORY, Json.object(), new JRPCCallback() {
            @Override
            public void process(Json req, Json result, Json error) {
                if (error != null) {
                    String st = String.format("Error getting history: %s", error.toString());
                    log.error(st);
                    return;
                }

                // reply is a colon separated list of alternating tx hash and height
                String[] histParts = result.asString().split(":");
                int idx = 0;
                String txHash = null;
                int height = 0;

                ImmutableList.Builder<HistoryTx> historyTxs = ImmutableList.builder();

                for(String p : histParts) {
                    // An entry is added only once its height is parsed, so a trailing hash without
                    // a height is dropped.
                    if (idx % 2 == 0) {
                        txHash = p;
                    } else {
                        // A non-numeric height throws NumberFormatException, which escapes the
                        // callback and ends in the catch of parseMessage.
                        height = Integer.parseInt(p);

                        try {
                            historyTxs.add(new HistoryTx(new JSONObject().put(JRPC_TAG_TX_HASH, txHash).put(JRPC_TAG_HEIGHT, height)));
                        } catch (JSONException e) {
                            String st = "error building tx history";
                            log.error(st, e);
                            remoteLog_error(st, e);
                        }
                    }
                    idx += 1;
                }

                listener.onTransactionHistory(status, historyTxs.build());
            }
        });
    }

    @Override
    public void getTransaction(Sha256Hash txHash, UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {

    }

    /**
     * Fetches one transaction by hash and builds a CnTransaction with its block position, key
     * images and, when they can be decrypted, its secret tx keys.
     */
    public void getCnTransaction(Hash txHash, final UTXOBlockchainEventListener<CnTransaction, CnAddress> listener) {
        Json req = Json.object().set(JRPC_TAG_TX_HASH, txHash.toHex());

        sendJRPCRequest(JRPC_METHOD_GET_TRANSACTION, req, new JRPCCallback() {
            @Override
            public void process(Json req, Json result, Json error) {
                try {
                    if (error != null) {
                        String st = String.format("Error getting transaction: %s", error.toString());
                        log.error(st);
                        return;
                    }

                    int height = result.at(JRPC_TAG_HEIGHT).asInteger();
                    int idx = result.at("idx").asInteger();

                    byte[] data = Utils.toByteArray(result.at("data").asString());
                    long timestamp = result.at("timestamp").asLong();

                    // Each entry of outs pairs an output index with its key image, both required
                    // when outs is present.
                    List<WalletTransactions.KeyImageWithIdx> kiwis = new ArrayList<>();
                    if (result.has("outs")) {
                        for (Json t : result.at("outs").asJsonList()) {
                            WalletTransactions.KeyImageWithIdx kiwi = new WalletTransactions.KeyImageWithIdx();
                            kiwi.idx = t.at("idx").asInteger();
                            kiwi.keyImage = Utils.toByteArray(t.at(JRPC_TAG_KEY_IMAGE).asString());
                            kiwis.add(kiwi);
                        }
                    }

                    WalletTransactions.TxSecretKeys txKeys = null;
                    // The info field is read only when the account has a secret extra key; it is
                    // the hex ciphertext written by setCnTxInfo.
                    if (result.has(JRPC_TAG_INFO) && account.getSecretExtraKey() != null) {
                        try {
                            byte[] enc = Utils.toByteArray(result.at(JRPC_TAG_INFO).asString());
                            // Uses the private half of the extra key, the counterpart of the
                            // public half used for encryption in setCnTxInfo.
                            String dec = ECIES.decryptString(account.getSecretExtraKey().getPrivateSecretKey().get(), enc);
                            if (dec.length() > 0) {
                                Json info = Json.read(dec);
                                // Tx keys are taken only when the decrypted text is an object
                                // whose tx_keys field is an array.
                                if (info.isObject() && info.has("tx_keys") && info.at("tx_keys").isArray()) {
                                    txKeys = WalletTransactions.TxSecretKeys.fromJson(info.at("tx_keys"));
                                }
                            }
                        } catch (Throwable th) {
                            // Any decrypt or parse failure leaves txKeys null, and the transaction
                            // is still delivered without keys.
                            String st = "Error processing transaction info data";
                        }
                    }

                    try {
                        CnTransaction tx = new CnTransaction(account, account.getCoinType(), txHash, data, height,
                                idx, timestamp);

                        if (kiwis != null) {
                            tx.setKeyImagesWithIdxs(kiwis);
                        }

                        if (txKeys != null) {
                            tx.setTxKeys(txKeys);
                        }

                        // The listener gets the transaction with an empty JSONObject as its second
                        // argument.
                        listener.onTransactionUpdate(tx, new JSONObject());
                    } catch (com.evrevia.core.wallet.families.cryptonote.Error.VarIntException | com.evrevia.core.wallet.families.cryptonote.Error.SerializationError e) {
                        String st = "Error parsing transaction data";
                        log.error(st, e);
                        remoteLog_error(st, e);
                    }
                } catch (Throwable th) {
                    String st = "Error processing transaction";
                    log.error(st, th);
                    remoteLog_error(st, th);
                }
            }
        });
    }

    /**
     * Asks the server which of the account's transactions still lack data and passes their hashes
     * to the account.
     */
    public void getCnTxsWithMissingData() {
        // Null params means the request carries no params field at all.
        sendJRPCRequest(JRPC_METHOD_GET_TXS_MISSING_DATA, null, new JRPCCallback() {
            @Override
            public void process(Json req, Json result, Json error) {
                if (error != null) {
                    log.error(String.format("getCnTxsWithMissingData: %s", error.toString()));
                    return;
                }

                if (!result.isArray()) {
                    log.error(String.format("getCnTxsWithMissingData: not an array"));
                    return;
                }

                List<Hash> txHashes = new ArrayList<>();

                for(Json t : result.asJsonList()) {
                    // Entries that are not strings are skipped; each string is decoded from hex
                    // into a Hash.
                    if (!t.isString()) {
                        continue;
                    }

                    txHashes.add(new Hash(Utils.toByteArray(t.asString())));
                }

                account.updateTxDataOnServer(txHashes);
            }
        });
    }

    /**
     * Blocks the calling thread for up to TIMEOUT while the server builds a transaction from txr,
     * then returns an object holding result and/or error.
     */
    public Json buildCnTransaction(TxRequest txr) throws TimeoutException {
        // Counted down by the callback on the socket thread; await also makes the writes to res
        // visible to this thread.
        CountDownLatch latch = new CountDownLatch(1);
        Json req = txr.toJson();

        // Index 0 holds the result and index 1 the error, as passed to the callback.
        final Json[] res = new Json[2];

        sendJRPCRequest(JRPC_METHOD_BUILD_TX, req, new JRPCCallback() {
            @Override
            public void process(Json req, Json result, Json error) {
                res[0] = result;
                res[1] = error;
                latch.countDown();

                if (error != null) {
                    log.error(String.format("Error building transaction: %s", error.toString()));
                    return;
                }

                log.info(String.format("transaction build received: %s", result.toString()));
            }
        });

        try {
            // A reply later than 20 seconds throws TimeoutException; the callback may still run
            // afterwards and write into res.
            if (!latch.await(TIMEOUT, TIMEOUT_UNITS)){
                throw new TimeoutException();
            }
        } catch (InterruptedException e) {
        }

        // Only fields the reply actually had are copied, so a successful build returns {"result":
        // ...} without an error key.
        Json res2 = Json.object();
        if (res[0] != null){
            res2.set("result", res[0]);
        }

        if (res[1] != null){
            res2.set("error", res[1]);
        }

        return res2;
    }

    /**
     * Stores the key images and the encrypted tx keys of a transaction on the server, for later
     * reading by getCnTransaction.
     */
    public void setCnTxInfo(Hash txHash, List<WalletTransactions.KeyImageWithIdx> kiwis, WalletTransactions.TxSecretKeys txKeys) {
        boolean hasData = false;
        final Json req = Json.object();
        req.set(JRPC_TAG_TX_HASH, txHash.toHex());

        if (kiwis != null && kiwis.size() > 0) {
            Json ja = Json.array();
            for (WalletTransactions.KeyImageWithIdx kiwi : kiwis) {
                // Each key image goes out as its output index under vout_index plus the key image
                // in hex.
                Json jo = Json.object()
                        .set(JRPC_TAG_VOUT_INDEX, kiwi.idx)
                        .set(JRPC_TAG_KEY_IMAGE, Utils.toHex(kiwi.keyImage));

                ja.add(jo);
                hasData = true;
            }

            req.set(JRPC_TAG_KEY_IMAGES, ja);
        }

        if (txKeys != null) {
            MoneroKey extraKey = account.getSecretExtraKey();
            if (extraKey != null) {
                Json info = Json.object();
                info.set("tx_keys", txKeys.toJson());

                // Encrypted with the public half of the extra key, so only the holder of the
                // private half can read the tx keys back.
                byte[] enc = ECIES.encrypt(extraKey.getPublicSecretKey().get(), info.toString());

                req.set(JRPC_TAG_INFO, Utils.toHex(enc));
                hasData = true;
            }
        }

        // Nothing is sent unless at least one key image or encrypted tx key block was added, so a
        // call with no data and no extra key makes no request.
        if (hasData) {
            sendJRPCRequest(JRPC_METHOD_SET_TX_INFO, req, new JRPCCallback() {
                @Override
                public void process(Json req, Json result, Json error) {
                    if (error != null) {
                        log.error(String.format("Error setting tx info: %s", error.toString()));
                        return;
                    }

                    log.info(String.format("tx info set: %s", result.toString()));
                }
            });
        }
    }

    @Override
    public void removeEventListener(ConnectionEventListener connectionEventListener) {
        super.removeEventListener(connectionEventListener);
    }

    /**
     * Sends the raw transaction and blocks for up to TIMEOUT for the reply; failures come back as
     * an error result, not as a thrown exception.
     */
    @Override
    public AppResult<CnTransaction> broadcastTxSync(CnTransaction cnTx) {
        try {
            Json req = Json.object().set(JRPC_TAG_RAW_TX, Hex.toHexString(cnTx.getRawTransaction()));

            // A null callback makes sendJRPCRequest register and return a future instead.
            ListenableFuture<Json> future = sendJRPCRequest(JRPC_METHOD_BROADCAST_TX, req, null);
            Json reply = future.get(TIMEOUT, TIMEOUT_UNITS);

            Json error = reply.at(JRPC_TAG_ERROR);
            Json result = reply.at(JRPC_TAG_RESULT);

            // Fails when the reply has an error or its result renders as false; Json.at returns
            // null for an absent field.
            if (error != null || result.toString().equalsIgnoreCase("false")) {
                String errorText = "Unknown error";
                if (error != null) {
                    errorText = error.toString();
                }
                log.error(String.format("Error broadcasting transaction: %s", errorText));
                return new AppResult(new Exception(errorText));
            }

            return new AppResult(cnTx);
        } catch (IOException e) {
            log.info("error broadcasting monero tx ");
            return new AppResult<>(e);
        } catch (com.evrevia.core.wallet.families.cryptonote.Error.SerializationError serializationError) {
            String st = "error deserializing monero tx";
            log.info(st);
            remoteLog_error(st, serializationError);
            return new AppResult(serializationError);
        } catch (Exception e) {
            String st = "broadcast error";
            e.printStackTrace();
            remoteLog_error(st, e);
            return new AppResult<>(e);
        }
    }

    @Override
    public void ping() {
    }

    /**
     * Registers the callback or future under the new id before sending, so even a fast reply finds
     * its entry.
     */
    public ListenableFuture<Json> sendJRPCRequest(String method, Json params, JRPCCallback cb){
        SettableFuture<Json> future = null;
        if (ws != null) {
            Json req = buildJRPC2(method, params);
            long id = req.at("id").asLong();

            if (cb != null) {
                jrpcCallbacks.put(id, new JRPCCallbackInfo(req, cb));
            } else {
                // A future is created only without a callback; in all other cases, including ws
                // being null, the method returns null.
                future = SettableFuture.<Json>create();
                callers.put(id, future);
            }

            String req_s = req.toString();
            log.info("Send :" + req_s);

            if (ws != null) {
                ws.sendText(req_s);
            }
        }
        return future;
    }

    public Json buildJRPC2(String method, Json params){
        Json obj = Json.object();
        obj.set(JRPC_TAG_JSONRPC, JRPC_TAG_JSONRPC_VALUE);
        obj.set(JRPC_TAG_METHOD, method);
        // Each call uses a fresh id even if the request is never sent.
        long id = idCounter.getAndIncrement();
        obj.set(JRPC_TAG_ID, id);
        if (params != null) {
            obj.set(JRPC_TAG_PARAMS, params);
        }

        return obj;
    }

    /**
     * Sends a log entry to the server; it carries no id, so in JSON-RPC 2.0 terms it is a
     * notification and no reply is routed for it.
     */
    public void remoteLog(String level, Json jo, Throwable th) {
        try {
            if (ws != null) {
                Json obj = Json.object();
                obj.set(JRPC_TAG_JSONRPC, JRPC_TAG_JSONRPC_VALUE);
                obj.set(JRPC_TAG_METHOD, JRPC_METHOD_LOG_REMOTE);
                Json jo2 = Json.object();
                jo2.set(JRPC_TAG_LEVEL, level);
                jo2.set(JRPC_TAG_MESSAGE, jo);

                if (th != null) {
                    // The full stack trace is sent as text under the error field.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    th.printStackTrace(pw);
                    String sStackTrace = sw.toString();

                    jo2.set(JRPC_TAG_ERROR, sStackTrace);
                }

                obj.set(JRPC_TAG_PARAMS, jo2);
                String req_s = obj.toString();
                log.info("Send :" + req_s);

                if (ws != null) {
                    ws.sendText(req_s);
                }
            }
        } catch (Exception ex) {
            log.error("problem sending to server", ex);
        }
    }

    public void remoteLog(String level, Json jo) {
        remoteLog(level, jo, null);
    }

    public void remoteLog_info(Json jo) {
        remoteLog(JRPC_VAL_LOG_INFO, jo);
    }

    public void remoteLog_info(String st) {
        remoteLog_info(Json.make(st));
    }

    public void remoteLog_error(Json jo) {
        remoteLog(JRPC_VAL_LOG_ERROR, jo);
    }

    public void remoteLog_error(String st) {
        remoteLog_error(Json.make(st));
    }

    public void remoteLog_error(Json jo, Throwable th) {
        remoteLog(JRPC_VAL_LOG_ERROR, jo, th);
    }

    public void remoteLog_error(String st, Throwable th) {
        remoteLog_error(Json.make(st), th);
    }

    interface JRPCCallback {
        /**
         * Receives the original request plus the reply's result and error, either of which may be
         * null.
         */
        void process(Json req, Json result, Json error);
    }

    public interface CnTxBuildListener {
        void onUnsignedTx(Json tx);
    }
}
