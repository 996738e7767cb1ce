/*
 * Connects one Bitcoin-family wallet account to an Electrum-style server and turns its JSON-RPC
 * replies and notifications into listener calls. setupNetworkClient builds either a StratumClient
 * or a WebSocketService, and startNetworkClientAsync starts whichever exists. The connect callback
 * runs handshake, which marks the link usable and reports it to the base class. Every request goes
 * through send, then handle, which delivers the parsed "result" or the failure on the network
 * executor. The subscription map, the listener fields and the current transport are shared with
 * the notification path, which looks up the addresses by server key.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.FeePolicy;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.network.interfaces.UTXOBlockchainEventListener;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.BitBlockchainConnection;
import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.evrevia.core.wallet.families.bitcoin.BitTransactionEventListener;
import com.evrevia.core.wallet.families.omni.GetBalanceEventListener;
import com.evrevia.stratumj.ServerAddress;
import com.evrevia.stratumj.StratumClient;
import com.evrevia.stratumj.messages.CallMessage;
import com.evrevia.stratumj.messages.ResultMessage;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of an Electrum server (protocol 1.4) for one Bitcoin-family account.
 *
 * <p>The transport is a {@link StratumClient} (newline-delimited JSON-RPC over TCP, or TLS for a secure server), or
 * {@link WebSocketService} when the coin's isWebSocketConnection(). The connection counts as up once
 * server.version(client version, "1.4") is answered. Addresses are named by their text (blockchain.address.*) or,
 * when the coin's useScriptHashMethods(), by their script hash (blockchain.scripthash.*: the reversed SHA-256 of the
 * output script, in hex). Raw transactions are kept in cacheDir/&lt;coin id&gt;/&lt;txid&gt; when a cache dir is set.
 * Answers and notifications reach the listeners on the network executor.
 */
public class UTXOServerClient extends ServerClientBase implements BitBlockchainConnection {
    private static final Logger log = LoggerFactory.getLogger(UTXOServerClient.class);
    private static final long REQUEST_TIMEOUT = 15L;
    /** Confirmation targets of blockchain.estimatefee by priority. */
    private static final int LOW_PRIORITY_BLOCKS = 25;
    private static final int NORMAL_PRIORITY_BLOCKS = 6;
    private static final int HIGH_PRIORITY_BLOCKS = 2;

    private static final String HEADERS_SUBSCRIBE = "blockchain.headers.subscribe";

    private final BitFamily mFamily;
    private final WalletAccount mAccount;
    /** The subscribed addresses by the name the server uses for them (text or script hash). */
    private final Map<String, BitAddress> mSubscribedAddresses = new ConcurrentHashMap<>();
    /**
     * Kept in one field so that every Stratum subscription registers the same handler object.
     */
    private final StratumClient.SubscribeResultHandler mNotificationHandler = this::onNotification;
    @Nullable private volatile StratumClient mStratum;
    @Nullable private volatile WebSocketService mWebSocket;
    /**
     * Set only by a successful server.version reply and cleared whenever the transport is torn
     * down. isActivelyConnected needs it as well as a live socket.
     */
    private volatile boolean mHandshakeDone;
    @Nullable private volatile UTXOBlockchainEventListener<BitTransaction, BitAddress> mBlockchainListener;
    @Nullable private volatile UTXOBlockchainEventListener<BitTransaction, BitAddress> mAddressListener;

    public UTXOServerClient(String clientVersion, CoinAddress coinAddress, ConnectivityHelper connectivityHelper,
                            WalletAccount walletAccount) {
        super(clientVersion, coinAddress, connectivityHelper);
        mFamily = (BitFamily) type;
        mAccount = walletAccount;
    }

    // transport

    @Override
    protected void setupNetworkClient(ServerAddress serverAddress) {
        // Stops any previous transport first. Subscriptions are cleared because a new server knows
        // none of them and subscribeToAddresses must fill the map again.
        deleteNetworkClient();
        mSubscribedAddresses.clear();
        if (mFamily.isWebSocketConnection()) {
            setupWebSocket(serverAddress);
            return;
        }
        StratumClient stratum = new StratumClient(serverAddress);
        // The listener runs on the thread that changes the service state (directExecutor).
        // Comparing against mStratum makes callbacks from a client that has since been replaced do
        // nothing.
        stratum.addListener(new Service.Listener() {
            @Override
            public void running() {
                handshake();
            }

            @Override
            public void terminated(Service.State from) {
                if (mStratum == stratum) {
                    onNetworkClientDisconnected();
                }
            }

            @Override
            public void failed(Service.State from, Throwable failure) {
                log.info("{}: {}", serverAddress, failure.getMessage());
                if (mStratum == stratum) {
                    onNetworkClientDisconnected();
                }
            }
        }, MoreExecutors.directExecutor());
        mStratum = stratum;
    }

    private void setupWebSocket(ServerAddress serverAddress) {
        String url = String.format(Locale.US, "%s://%s:%d/%s", serverAddress.isSecure() ? "https" : "http",
                serverAddress.getHost(), serverAddress.getPort(),
                serverAddress.getPath() != null ? serverAddress.getPath() : "");
        try {
            WebSocketService webSocket = new WebSocketService(url);
            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    handshake();
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    if (mWebSocket == webSocket) {
                        onNetworkClientDisconnected();
                    }
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) {
                    log.info("{}: {}", serverAddress, exception.getMessage());
                    if (mWebSocket == webSocket) {
                        onNetworkClientDisconnected();
                    }
                }
            });
            // WebSocket notifications arrive here rather than through subscribe, so they reuse the
            // same dispatcher as Stratum notifications. Frames that do not parse as calls are only
            // logged.
            webSocket.setNotificationListener(json -> {
                try {
                    onNotification(CallMessage.fromJson(json.toString()));
                } catch (Exception e) {
                    log.warn("Unexpected message {}", json);
                }
            });
            mWebSocket = webSocket;
        } catch (IOException e) {
            log.info("{}: {}", url, e.getMessage());
        }
    }

    /** server.version: the connection is up once the server answers it, else it is dropped. */
    private void handshake() {
        call(new CallMessage("server.version",
                        ImmutableList.of(mClientVersion, mFamily.getElectrumProtocolVersion())),
                result -> {
                    log.info("{} server: {}", type.getId(), result);
                    mHandshakeDone = true;
                    onNetworkClientConnected();
                },
                failure -> {
                    log.info("{} handshake failed: {}", type.getId(), failure.getMessage());
                    // Clearing the fields before calling onNetworkClientDisconnected makes the
                    // transport's own later terminated or disconnected callback fail its identity
                    // check. Disconnection is therefore reported once, here.
                    deleteNetworkClient();
                    onNetworkClientDisconnected();
                });
    }

    @Override
    protected void deleteNetworkClient() {
        // The field is copied and nulled before stopping, so the stop's own callbacks see a
        // mismatch and do not report a second disconnect.
        mHandshakeDone = false;
        StratumClient stratum = mStratum;
        mStratum = null;
        if (stratum != null) {
            stratum.stopAsync();
        }
        WebSocketService webSocket = mWebSocket;
        mWebSocket = null;
        if (webSocket != null) {
            webSocket.disconnect();
        }
    }

    @Override
    protected boolean isNetworkClientAvailable() {
        return mStratum != null || mWebSocket != null;
    }

    @Override
    protected void startNetworkClientAsync() {
        StratumClient stratum = mStratum;
        if (stratum != null) {
            stratum.startAsync();
        }
        WebSocketService webSocket = mWebSocket;
        if (webSocket != null) {
            webSocket.connectAsynchronously();
        }
    }

    @Override
    protected BlockchainConnection getThisBlockchainConnection() {
        return this;
    }

    @Override
    public boolean isActivelyConnected() {
        StratumClient stratum = mStratum;
        WebSocketService webSocket = mWebSocket;
        // When a Stratum client exists, its state decides and the WebSocket is not consulted.
        // Before the handshake answer this is false even on an open socket.
        return mHandshakeDone && (stratum != null ? stratum.isActive() : webSocket != null && webSocket.isConnected());
    }

    @Override
    public boolean isConnectionStable() {
        return isActivelyConnected();
    }

    @Override
    public void ping() {
        call(new CallMessage("server.ping", ImmutableList.of()), result -> { },
                failure -> log.info("{} ping failed: {}", type.getId(), failure.getMessage()));
    }

    // requests

    private interface ResultHandler {
        /** result: the "result" value, null for JSON null. */
        void handle(@Nullable Object result) throws Exception;
    }

    /**
     * Stratum is preferred when both exist. On WebSocket, an error reply becomes a failed future
     * with an IOException carrying the server's error, matching how callers treat Stratum
     * failures. With no transport the future fails at once, and the failure still goes through
     * handle to onFailure.
     */
    private ListenableFuture<ResultMessage> send(CallMessage message) {
        StratumClient stratum = mStratum;
        if (stratum != null) {
            return stratum.call(message);
        }
        WebSocketService webSocket = mWebSocket;
        if (webSocket != null) {
            return Futures.transformAsync(webSocket.request(message), reply -> {
                ResultMessage result = ResultMessage.fromJson(reply.toString());
                return result.errorOccured() ? Futures.immediateFailedFuture(new IOException(result.getError()))
                        : Futures.immediateFuture(result);
            }, MoreExecutors.directExecutor());
        }
        return Futures.immediateFailedFuture(new IOException("Not connected"));
    }

    /** A call whose notifications (same method) go to onNotification. */
    private ListenableFuture<ResultMessage> subscribe(CallMessage message) {
        StratumClient stratum = mStratum;
        // Over WebSocket this is a plain request. Its later notifications come through the
        // listener installed in setupWebSocket.
        return stratum != null ? stratum.subscribe(message, mNotificationHandler) : send(message);
    }

    private void call(CallMessage message, ResultHandler onResult, Consumer<Throwable> onFailure) {
        handle(send(message), onResult, onFailure);
    }

    private void handle(ListenableFuture<ResultMessage> future, ResultHandler onResult, Consumer<Throwable> onFailure) {
        // Both outcomes run on the network executor. Exceptions thrown by onResult, such as a
        // failed cast of the result or a JSONException, are routed to onFailure instead of being
        // lost in the future.
        Futures.addCallback(future, new FutureCallback<ResultMessage>() {
            @Override
            public void onSuccess(ResultMessage reply) {
                try {
                    // A JSON null result is passed as Java null, for example an address status
                    // with no history.
                    onResult.handle(reply.isNull("result") ? null : reply.get("result"));
                } catch (Exception e) {
                    onFailure.accept(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onFailure.accept(t);
            }
        }, this::runOnNetworkExecutor);
    }

    private void runOnNetworkExecutor(Runnable runnable) {
        // After the executor has been shut down, pending replies and notifications are dropped and
        // only logged at debug level.
        try {
            getNetworkExecutor().execute(runnable);
        } catch (RejectedExecutionException e) {
            log.debug("{} client stopped", type.getId());
        }
    }

    private void logFailure(Throwable t) {
        log.info("{} request failed: {}", type.getId(), t.getMessage());
    }

    private void onNotification(CallMessage notification) {
        // Headers notifications carry the header object as params[0]. Address notifications carry
        // the server key as params[0] and the status, or null, as params[1]. Keys missing from the
        // map, or arriving with no address listener set, are logged and skipped.
        runOnNetworkExecutor(() -> {
            try {
                JSONArray params = notification.getParams();
                if (HEADERS_SUBSCRIBE.equals(notification.getMethod())) {
                    UTXOBlockchainEventListener<BitTransaction, BitAddress> listener = mBlockchainListener;
                    if (listener != null) {
                        listener.onNewBlock(blockHeader(params.getJSONObject(0)));
                    }
                    return;
                }
                BitAddress address = mSubscribedAddresses.get(params.getString(0));
                UTXOBlockchainEventListener<BitTransaction, BitAddress> listener = mAddressListener;
                if (address != null && listener != null) {
                    listener.onAddressStatusUpdate(new AddressStatus<>(address,
                            params.isNull(1) ? null : params.getString(1)));
                } else {
                    log.warn("Unexpected notification {}", notification);
                }
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }
        });
    }

    private BlockHeader blockHeader(JSONObject header) {
        // The height is read from the JSON, while the timestamp comes from the family's decoding
        // of the raw "hex" header bytes.
        int height = header.getInt("height");
        return new BlockHeader(type, mFamily.getTimestampFromBlockHeader(Utils.HEX.decode(header.getString("hex"))),
                height);
    }

    // addresses

    private String addressMethod(String method) {
        return (mFamily.useScriptHashMethods() ? "blockchain.scripthash." : "blockchain.address.") + method;
    }

    /** How the server names the address: its text, or its script hash. */
    private String addressKey(BitAddress address) {
        if (!mFamily.useScriptHashMethods()) {
            return address.toString();
        }
        // The key is the hex of the byte-reversed SHA-256 of the address's output script. It must
        // match the string the server sends back in notifications for the map lookup in
        // onNotification to work.
        byte[] script = ForkCompat.outputScript(address).getProgram();
        return Utils.HEX.encode(Utils.reverseBytes(Sha256Hash.hash(script)));
    }

    @Override
    public void subscribeToBlockchain(UTXOBlockchainEventListener<BitTransaction, BitAddress> listener) {
        // The listener is stored before subscribing, so a header notification that beats the
        // subscribe reply still finds it. The reply itself delivers the current tip.
        mBlockchainListener = listener;
        handle(subscribe(new CallMessage(HEADERS_SUBSCRIBE, ImmutableList.of())),
                result -> listener.onNewBlock(blockHeader((JSONObject) result)), this::logFailure);
    }

    @Override
    public void subscribeToAddresses(List<BitAddress> addresses,
                                     UTXOBlockchainEventListener<BitTransaction, BitAddress> listener) {
        mAddressListener = listener;
        for (BitAddress address : addresses) {
            String key = addressKey(address);
            // The key goes into the map before the request is sent, so a notification that arrives
            // before the reply is not rejected as unexpected. Each address is a separate request.
            // A failure for one is only logged and does not stop the others.
            mSubscribedAddresses.put(key, address);
            handle(subscribe(new CallMessage(addressMethod("subscribe"), key)),
                    result -> listener.onAddressStatusUpdate(new AddressStatus<>(address,
                            result != null ? result.toString() : null)),
                    this::logFailure);
        }
    }

    @Override
    public void getHistoryTx(AddressStatus<BitAddress> status,
                             UTXOBlockchainEventListener<BitTransaction, BitAddress> listener) {
        // The result must be a JSON array. Anything else fails the cast and is logged by
        // logFailure.
        call(new CallMessage(addressMethod("get_history"), addressKey(status.getAddress())),
                result -> listener.onTransactionHistory(status, HistoryTx.historyFromArray((JSONArray) result)),
                this::logFailure);
    }

    @Override
    public void getUnspentTx(AddressStatus<BitAddress> status, BitTransactionEventListener listener) {
        call(new CallMessage(addressMethod("listunspent"), addressKey(status.getAddress())),
                result -> listener.onUnspentTransactionUpdate(status, UnspentTx.unspentFromArray((JSONArray) result)),
                this::logFailure);
    }

    // transactions and blocks

    @Nullable
    private File cacheFile(Sha256Hash txHash) {
        File dir = mCacheDir;
        // The layout is cacheDir/<coin id>/<txid>. It returns null when no cache directory is set,
        // which turns caching off for both reading and writing.
        return dir != null ? new File(new File(dir, type.getId()), txHash.toString()) : null;
    }

    @Override
    public void getTransaction(Sha256Hash txHash, UTXOBlockchainEventListener<BitTransaction, BitAddress> listener) {
        File cached = cacheFile(txHash);
        if (cached != null && cached.isFile()) {
            // The cached file is read on the network executor, so the listener runs on the same
            // thread as network replies. A file that cannot be read, cannot be parsed or holds a
            // different txid is deleted and the transaction is fetched from the server.
            runOnNetworkExecutor(() -> {
                try {
                    listener.onTransactionUpdate(transaction(txHash, Files.readAllBytes(cached.toPath())), null);
                } catch (Exception e) {
                    log.info("Dropping the cached transaction {}: {}", txHash, e.getMessage());
                    cached.delete();
                    fetchTransaction(txHash, listener);
                }
            });
        } else {
            fetchTransaction(txHash, listener);
        }
    }

    private void fetchTransaction(Sha256Hash txHash, UTXOBlockchainEventListener<BitTransaction, BitAddress> listener) {
        call(new CallMessage("blockchain.transaction.get", txHash.toString()), result -> {
            byte[] raw = Utils.HEX.decode(result.toString());
            // The transaction is parsed and its txid checked before writing, so a wrong or corrupt
            // reply never reaches the cache. A failure to write the cache is logged and the
            // listener is still called.
            BitTransaction tx = transaction(txHash, raw);
            File cache = cacheFile(txHash);
            if (cache != null) {
                try {
                    Files.createDirectories(cache.getParentFile().toPath());
                    Files.write(cache.toPath(), raw);
                } catch (IOException e) {
                    log.info("Cannot cache {}: {}", txHash, e.getMessage());
                }
            }
            listener.onTransactionUpdate(tx, null);
        }, this::logFailure);
    }

    /** The account's view of the raw transaction, which must be the one asked for. */
    private BitTransaction transaction(Sha256Hash txHash, byte[] raw) throws IOException {
        // Comparing txids guards both the server reply and the cache file against content that
        // does not belong to txHash.
        Transaction tx = mFamily.parseTransaction(raw);
        if (!tx.getTxId().equals(txHash)) {
            throw new IOException("Got transaction " + tx.getTxId() + " instead of " + txHash);
        }
        return new BitTransaction(mAccount, tx);
    }

    @Override
    public void getBlock(int height, UTXOBlockchainEventListener<BitTransaction, BitAddress> listener) {
        // The result is the raw header hex, decoded for its timestamp. The height is the one
        // requested, not one read from the reply.
        call(new CallMessage("blockchain.block.header", ImmutableList.of(height)),
                result -> listener.onBlockUpdate(new BlockHeader(type,
                        mFamily.getTimestampFromBlockHeader(Utils.HEX.decode(result.toString())), height)),
                this::logFailure);
    }

    @Override
    public void getOmniBalance(String address, int propertyId, GetBalanceEventListener listener) {
        // Unlike the other requests, failures here go to the listener's onError rather than only
        // to the log.
        call(new CallMessage("omni.address.get_balance", ImmutableList.of(address, propertyId)),
                result -> listener.onBalance(address, propertyId, ((JSONObject) result).getString("balance")),
                failure -> listener.onError(address, propertyId, failure));
    }

    // fees and broadcast

    /**
     * blockchain.estimatefee for the priority (25, 6 or 2 blocks), at least blockchain.relayfee; the coin's default
     * fee when the server cannot estimate. Per byte or per kB as the coin's fee policy says.
     */
    @Override
    public void estimateFee(WalletAccount.FeePriority priority, FeeEstimationListener feeListener) {
        // Any priority other than LOW or HIGH uses the 6-block target.
        int blocks = priority == WalletAccount.FeePriority.LOW ? LOW_PRIORITY_BLOCKS
                : priority == WalletAccount.FeePriority.HIGH ? HIGH_PRIORITY_BLOCKS : NORMAL_PRIORITY_BLOCKS;
        // Both requests run concurrently. allAsList fails as soon as either fails, so a relay-fee
        // failure also reaches onFailure.
        ListenableFuture<List<ResultMessage>> replies = Futures.allAsList(
                send(new CallMessage("blockchain.estimatefee", ImmutableList.of(blocks))),
                send(new CallMessage("blockchain.relayfee", ImmutableList.of())));
        Futures.addCallback(replies, new FutureCallback<List<ResultMessage>>() {
            @Override
            public void onSuccess(List<ResultMessage> results) {
                double estimate = results.get(0).getDouble("result");
                if (estimate < 0) {
                    feeListener.onFeeEstimation(priority, new AppResult<>(type.getFeeValue()));
                    return;
                }
                // Example: an estimate of 0.000012345 per kB, a relay fee of 0.00001 and a unit
                // exponent of 8 give perKb = 1234.5 units. Per kB this rounds up to 1235. Per byte
                // it is 1.2345, which rounds up to 2. Rounding up keeps the fee at or above the
                // server's figure.
                BigDecimal perKb = BigDecimal.valueOf(Math.max(estimate, results.get(1).getDouble("result")))
                        .movePointRight(type.getUnitExponent());
                BigDecimal fee = type.getFeePolicy() == FeePolicy.FEE_PER_BYTE
                        ? perKb.divide(BigDecimal.valueOf(1000), 0, RoundingMode.CEILING)
                        : perKb.setScale(0, RoundingMode.CEILING);
                Value value = type.value(fee.toBigInteger());
                feeListener.onFeeEstimation(priority, new AppResult<>(value));
            }

            @Override
            public void onFailure(Throwable t) {
                feeListener.onFeeEstimation(priority,
                        new AppResult<>(t instanceof Exception ? (Exception) t : new Exception(t)));
            }
        }, this::runOnNetworkExecutor);
    }

    /** Success holds tx; failure holds the server's error as a TransactionBroadcastException. */
    @Override
    public AppResult<BitTransaction> broadcastTxSync(BitTransaction tx) {
        try {
            ResultMessage reply = send(new CallMessage("blockchain.transaction.broadcast",
                    Utils.HEX.encode(tx.getRawTx()))).get(REQUEST_TIMEOUT, TIMEOUT_UNITS);
            String txid = reply.get("result").toString();
            // The txid comparison ignores case, since servers may return the hex in either case. A
            // mismatch is reported as a failure even though the server accepted something.
            if (!txid.equalsIgnoreCase(tx.getHashAsString())) {
                return new AppResult<>(new TransactionBroadcastException(
                        "Server returned " + txid + " for transaction " + tx.getHashAsString()));
            }
            return new AppResult<>(tx);
        } catch (ExecutionException e) {
            // The server or transport error is unwrapped from the ExecutionException, so the user
            // sees the server's own message.
            log.info("Broadcast of {} failed: {}", tx.getHashAsString(), e.getCause().getMessage());
            return new AppResult<>(new TransactionBroadcastException(e.getCause().getMessage()));
        } catch (Exception e) {
            log.info("Broadcast of {} failed: {}", tx.getHashAsString(), e.toString());
            return new AppResult<>(new TransactionBroadcastException(e.toString()));
        }
    }
}
