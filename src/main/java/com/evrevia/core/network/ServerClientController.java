package com.evrevia.core.network;

import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.ConnectionEventListener;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one server connection per account, made by the account's coin type. Each connection gets one server
 * of its coin: the first one that is not backing off. A server that fails (the connection drops, or does not
 * come up within {@link #CONNECT_TIMEOUT_SECONDS}) backs off for 1 s, doubling on each further failure up to
 * 64 s, and the account moves to the next server. Failures while the ConnectivityHelper reports no network
 * do not count against a server. A trusted node the user set in WalletConfig replaces the coin's servers.
 */
public class ServerClientController {
    private static final Logger log = LoggerFactory.getLogger(ServerClientController.class);

    /** Always reports a network. */
    public static final ConnectivityHelper DEFAULT_CONNECTIVITY_HELPER = () -> true;

    static final long CONNECT_TIMEOUT_SECONDS = 20;
    private static final long MIN_BACK_OFF_MS = 1000;
    private static final long MAX_BACK_OFF_MS = 64000;

    private final String mClientVersionAndId;
    private final ConnectivityHelper mConnectivityHelper;
    private final Map<CoinType, List<ServerAddress>> mServers = new HashMap<>();
    /** Consecutive failures and the time a server may be tried again. */
    private final Map<ServerAddress, Integer> mFailures = new HashMap<>();
    private final Map<ServerAddress, Long> mRetryAt = new HashMap<>();
    /** The accounts to keep connected, by id, and their current connections. */
    private final Map<String, WalletAccount> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, Connection> mConnections = new ConcurrentHashMap<>();
    private final Set<String> mPending = ConcurrentHashMap.newKeySet();
    /**
     * A single thread: mFailures and mRetryAt, plain HashMaps, are only touched by tasks on it.
     */
    private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ServerClientController");
        thread.setDaemon(true);
        return thread;
    });

    @Nullable private File mCacheDir;
    private int mCacheSize;

    public ServerClientController(String clientVersionAndId, List<CoinAddress> coinServers,
                                  ConnectivityHelper connectivityHelper) {
        mClientVersionAndId = clientVersionAndId;
        mConnectivityHelper = connectivityHelper;
        for (CoinAddress coinAddress : coinServers) {
            mServers.put(coinAddress.getType(), coinAddress.getAddresses());
        }
    }

    /** One account's connection to one server; it reports to the controller. */
    private class Connection implements ConnectionEventListener {
        final WalletAccount account;
        final ServerAddress server;
        final BlockchainConnection connection;
        ScheduledFuture<?> timeout;

        Connection(WalletAccount account, ServerAddress server, BlockchainConnection connection) {
            this.account = account;
            this.server = server;
            this.connection = connection;
        }

        @Override
        public void onConnection(BlockchainConnection connection) {
            mScheduler.execute(() -> connected(this));
        }

        @Override
        public void onDisconnect() {
            mScheduler.execute(() -> failed(this));
        }

        void stop() {
            timeout.cancel(false);
            // The listener is removed before stopping, so this connection's own disconnect does
            // not come back as a failure.
            connection.removeEventListener(this);
            connection.stopAsync();
        }
    }

    public void setCacheDir(File cacheDir, int cacheSize) {
        mCacheDir = cacheDir;
        mCacheSize = cacheSize;
    }

    /**
     * Connects the account unless it is connected or connecting already. Another account of the same id (a sweep of
     * the same key again) replaces the one held, whose connection stops.
     */
    public void startAsync(WalletAccount account) {
        // put returns the previous value. The same instance means it is already handled. A
        // different instance with this id schedules a connect that stops the old connection.
        if (mAccounts.put(account.getId(), account) != account) {
            mScheduler.execute(() -> connect(account.getId()));
        }
    }

    /** Resets the account's connection, or connects it. */
    public void startOrResetAccountAsync(WalletAccount account) {
        Connection connection = mConnections.get(account.getId());
        // Resets only when the held connection belongs to this very account object.
        if (connection != null && connection.account == account) {
            connection.connection.resetConnection();
        } else {
            startAsync(account);
        }
    }

    public void stopAllAsync() {
        // Cleared at once, so connects already queued or pending find no account and return.
        mAccounts.clear();
        mScheduler.execute(() -> {
            for (Connection connection : mConnections.values()) {
                connection.stop();
            }
            mConnections.clear();
        });
    }

    public void ping() {
        for (Connection connection : mConnections.values()) {
            connection.connection.ping();
        }
    }

    /** On the scheduler thread: a connection of the account to the best server now, or later. */
    private void connect(String accountId) {
        // The pending mark is removed first, so retryLater can schedule again for this account.
        mPending.remove(accountId);
        WalletAccount account = mAccounts.get(accountId);
        Connection held = mConnections.get(accountId);
        // Nothing to do if the account was removed, or this same instance already has a
        // connection.
        if (account == null || held != null && held.account == account) {
            return;
        }
        if (held != null) {
            mConnections.remove(accountId).stop(); // of the account this one replaced
        }
        CoinType type = account.getCoinType();
        boolean trusted = WalletConfig.getInstance().hasUserTrustedNode(type);
        List<ServerAddress> servers = trusted
                ? ImmutableList.of(WalletConfig.getInstance().getUserTrustedNode(type)) : mServers.get(type);
        if (servers == null || servers.isEmpty()) {
            log.warn("No servers for {}", type.getId());
            return;
        }
        ServerAddress server = servers.get(0);
        // Picks the earliest retry time; a server that never failed has 0. On ties the earlier
        // server in the list wins, so the first healthy server is used.
        for (ServerAddress candidate : servers) {
            if (retryAt(candidate) < retryAt(server)) {
                server = candidate;
            }
        }
        long wait = retryAt(server) - System.currentTimeMillis();
        // Offline or every server backing off: retry later without trying a server. A wait of 300
        // ms becomes 1000 ms.
        if (wait > 0 || !mConnectivityHelper.isConnected()) {
            retryLater(accountId, Math.max(wait, MIN_BACK_OFF_MS));
            return;
        }
        log.info("Connecting {} to {}:{}", account.getName(), server.getHost(), server.getPort());
        BlockchainConnection blockchainConnection = type.getBlockchainConnection(mClientVersionAndId,
                new CoinAddress(type, server), mConnectivityHelper, account, trusted);
        if (mCacheDir != null) {
            blockchainConnection.setCacheDir(mCacheDir, mCacheSize);
        }
        Connection connection = new Connection(account, server, blockchainConnection);
        // Stored before starting, so connected and failed, which check identity, recognise its
        // callbacks.
        mConnections.put(accountId, connection);
        // No onConnection within 20 s counts as a failure of this server.
        connection.timeout = mScheduler.schedule(() -> failed(connection), CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        blockchainConnection.addEventListener(account);
        blockchainConnection.addEventListener(connection);
        blockchainConnection.startAsync();
    }

    private long retryAt(ServerAddress server) {
        return mRetryAt.getOrDefault(server, 0L);
    }

    private void retryLater(String accountId, long delayMs) {
        // At most one scheduled retry per account.
        if (mPending.add(accountId)) {
            mScheduler.schedule(() -> connect(accountId), delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private void connected(Connection connection) {
        // Callbacks from connections that were already replaced are ignored.
        if (mConnections.get(connection.account.getId()) == connection) {
            connection.timeout.cancel(false);
            mFailures.remove(connection.server);
            mRetryAt.remove(connection.server);
        }
    }

    /** The server failed the account: it backs off, and the account connects again (to the next server). */
    private void failed(Connection connection) {
        String accountId = connection.account.getId();
        // Removes only if it is still the current connection, so the second of timeout and
        // disconnect, or a late callback, is ignored.
        if (!mConnections.remove(accountId, connection)) {
            return; // an older connection
        }
        // Failures while offline do not count against the server.
        if (mConnectivityHelper.isConnected()) {
            int failures = mFailures.merge(connection.server, 1, Integer::sum);
            // 1 failure gives 1000 ms, 2 give 2000 ms, and from 7 on it is 64000 ms. Capping the
            // shift at 6 keeps it from overflowing.
            long backOff = Math.min(MIN_BACK_OFF_MS << Math.min(failures - 1, 6), MAX_BACK_OFF_MS);
            mRetryAt.put(connection.server, System.currentTimeMillis() + backOff);
            log.info("Server {}:{} failed {} time(s), backing off {} ms", connection.server.getHost(),
                    connection.server.getPort(), failures, backOff);
        }
        connection.stop();
        // Reconnects at once. The failed server now has a later retry time, so a free server is
        // preferred; if none is free, the connect waits.
        connect(accountId);
    }
}
