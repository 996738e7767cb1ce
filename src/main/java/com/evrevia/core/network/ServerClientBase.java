/*
 * Drives one coin client's connection life cycle on a single scheduler thread. connect picks a
 * server and has the subclass build and start its transport, and the subclass reports back through
 * onNetworkClientConnected or onNetworkClientDisconnected. A disconnect marks the server failed
 * and schedules a retry whose delay doubles from 1 to 16 seconds and is reset when a connection
 * succeeds. The lock on this guards the failed set, the current address, the retry delay and the
 * reconnect task, while the volatile flags can be read without it. Listener callbacks run on
 * bitcoinj's user thread.
 */
package com.evrevia.core.network;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.ClientConnection;
import com.evrevia.core.network.interfaces.ConnectionEventListener;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.bitcoinj.utils.Threading;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection logic the coin clients share: picks one of the coin's servers at random
 * (leaving out the ones that failed, while another is left), reconnects after a failure with a
 * back-off of 1 to 16 seconds, waits while the {@link ConnectivityHelper} reports no network,
 * and tells its listeners on the user thread. Subclasses do the transport through the
 * *NetworkClient hooks and report with {@link #onNetworkClientConnected()} and
 * {@link #onNetworkClientDisconnected()}.
 */
public abstract class ServerClientBase implements ClientConnection {
    private static final Logger log = LoggerFactory.getLogger(ServerClientBase.class);

    protected static final TimeUnit TIMEOUT_UNITS = TimeUnit.SECONDS;

    private static final long MIN_RETRY_SECONDS = 1;
    private static final long MAX_RETRY_SECONDS = 16;

    protected final CoinType type;
    protected final String mClientVersion;
    /**
     * A single daemon thread named after the coin id, so connect, teardown and reconnects run one
     * after another; it also serves as the network executor.
     */
    protected ScheduledExecutorService mScheduler;
    /**
     * setCacheDir stores these for subclasses; nothing in this class reads them.
     */
    @Nullable protected File mCacheDir;
    protected int mCacheSize;

    private final List<ServerAddress> mAddresses;
    /**
     * Holds servers whose last attempt dropped or could not start. A server leaves the set when a
     * connection to it succeeds, and the whole set is cleared once every server is in it.
     */
    private final Set<ServerAddress> mFailedAddresses = new HashSet<>();
    private final ConnectivityHelper mConnectivityHelper;
    private final CopyOnWriteArrayList<ConnectionEventListener> mListeners = new CopyOnWriteArrayList<>();
    private final Random mRandom = new Random();

    @Nullable private ServerAddress mCurrentAddress;
    /**
     * Non-null while a reconnect is scheduled, so several failure reports yield one retry; connect
     * clears it first.
     */
    @Nullable private ScheduledFuture<?> mReconnectTask;
    private long mRetrySeconds = MIN_RETRY_SECONDS;
    private volatile boolean mConnected = false;
    private volatile boolean mStopped = false;
    /**
     * True while a transport is being built or torn down, so disconnect reports caused by that
     * work are not counted as failures.
     */
    private volatile boolean mSettingUp = false;

    public ServerClientBase(String clientVersion, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        this.type = coinAddress.getType();
        this.mClientVersion = clientVersion;
        this.mAddresses = coinAddress.getAddresses();
        // An empty server list is rejected here, so pickServer always has at least one candidate.
        Preconditions.checkArgument(!mAddresses.isEmpty(), "No servers for " + type.getId());
        this.mConnectivityHelper = Preconditions.checkNotNull(connectivityHelper);
        this.mScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat(type.getId() + "-client-%d").setDaemon(true).build());
    }

    /** Creates the transport for this server (not connected yet). */
    protected abstract void setupNetworkClient(ServerAddress serverAddress);

    protected abstract void deleteNetworkClient();

    protected abstract boolean isNetworkClientAvailable();

    /** Starts connecting; the outcome comes back through onNetworkClientConnected/Disconnected. */
    protected abstract void startNetworkClientAsync();

    /** The BlockchainConnection handed to the listeners (normally this). */
    protected abstract BlockchainConnection getThisBlockchainConnection();

    protected void onNetworkClientConnected() {
        synchronized (this) {
            if (mStopped) return;
            mConnected = true;
            // A success resets the back-off, so the next failure waits 1 second again.
            mRetrySeconds = MIN_RETRY_SECONDS;
            if (mCurrentAddress != null) mFailedAddresses.remove(mCurrentAddress);
        }
        log.info("{} connected to {}", type.getId(), mCurrentAddress);
        for (ConnectionEventListener listener : mListeners) {
            notifyConnection(listener);
        }
    }

    protected void onNetworkClientDisconnected() {
        boolean wasConnected;
        synchronized (this) {
            // ignore the echo of our own teardown and anything after stopAsync
            if (mStopped || mSettingUp) return;
            wasConnected = mConnected;
            mConnected = false;
            if (mCurrentAddress != null) mFailedAddresses.add(mCurrentAddress);
            scheduleReconnect();
        }
        log.info("{} disconnected from {}", type.getId(), mCurrentAddress);
        if (wasConnected) {
            notifyDisconnect();
        }
    }

    /** Where blocking network calls run. */
    protected Executor getNetworkExecutor() {
        return mScheduler;
    }

    @Override
    public void startAsync() {
        Preconditions.checkState(!mStopped, "Connection was stopped");
        mScheduler.execute(this::connect);
    }

    @Override
    public void stopAsync() {
        boolean wasConnected;
        synchronized (this) {
            if (mStopped) return;
            mStopped = true;
            wasConnected = mConnected;
            mConnected = false;
            if (mReconnectTask != null) mReconnectTask.cancel(false);
        }
        mScheduler.execute(this::deleteNetworkClient);
        // shutdown still runs the queued teardown but accepts no new tasks, so a stopped client
        // cannot be started again; startAsync checks mStopped for that.
        mScheduler.shutdown();
        if (wasConnected) {
            notifyDisconnect();
        }
    }

    /** Drops the current connection and connects again at once. */
    @Override
    public void resetConnection() {
        if (mStopped) return;
        mScheduler.execute(() -> {
            boolean wasConnected;
            synchronized (this) {
                if (mStopped) return;
                wasConnected = mConnected;
                mConnected = false;
                // Marks the teardown as our own, so the transport's disconnect report neither
                // marks the server failed nor schedules a retry; connect then runs directly on
                // this thread.
                mSettingUp = true;
            }
            try {
                deleteNetworkClient();
            } finally {
                mSettingUp = false;
            }
            if (wasConnected) {
                notifyDisconnect();
            }
            connect();
        });
    }

    @Override
    public void addEventListener(ConnectionEventListener eventListener) {
        mListeners.add(eventListener);
        // A listener added while connected hears about the connection at once; otherwise it waits
        // for the next connect.
        if (mConnected) {
            notifyConnection(eventListener);
        }
    }

    @Override
    public void removeEventListener(ConnectionEventListener eventListener) {
        mListeners.remove(eventListener);
    }

    public void setCacheDir(File dir, int cacheSize) {
        mCacheDir = dir;
        mCacheSize = cacheSize;
    }

    // runs on the scheduler
    private void connect() {
        ServerAddress address;
        synchronized (this) {
            mReconnectTask = null;
            if (mStopped || mConnected) return;
            // With no network, no server is tried or marked failed, but the wait goes through
            // scheduleReconnect and so lengthens like a failure back-off.
            if (!mConnectivityHelper.isConnected()) {
                log.info("{}: no network, waiting", type.getId());
                scheduleReconnect();
                return;
            }
            address = pickServer();
            mCurrentAddress = address;
            mSettingUp = true;
        }
        log.info("{} connecting to {}", type.getId(), address);
        try {
            setupNetworkClient(address);
        } finally {
            mSettingUp = false;
        }
        // A transport that could not be created counts as a disconnect: the server is marked
        // failed and a retry is scheduled.
        if (isNetworkClientAvailable()) {
            startNetworkClientAsync();
        } else {
            onNetworkClientDisconnected();
        }
    }

    // a random server that has not failed; all of them when every one failed
    private ServerAddress pickServer() {
        List<ServerAddress> candidates = new ArrayList<>(mAddresses);
        candidates.removeAll(mFailedAddresses);
        // For example, with servers A and B and only A failed, B is picked; once both have failed,
        // the set is cleared and either may be picked.
        if (candidates.isEmpty()) {
            mFailedAddresses.clear();
            candidates.addAll(mAddresses);
        }
        return candidates.get(mRandom.nextInt(candidates.size()));
    }

    // caller holds the lock
    private void scheduleReconnect() {
        // Does nothing after stop or while a retry is pending, so the back-off does not advance
        // twice for one outage.
        if (mStopped || mReconnectTask != null) return;
        long delay = mRetrySeconds;
        // Delays run 1, 2, 4, 8 and then 16 seconds for each later attempt, until a connection
        // resets them.
        mRetrySeconds = Math.min(mRetrySeconds * 2, MAX_RETRY_SECONDS);
        log.info("{} reconnecting in {} s", type.getId(), delay);
        mReconnectTask = mScheduler.schedule(this::connect, delay, TimeUnit.SECONDS);
    }

    private void notifyConnection(ConnectionEventListener listener) {
        final BlockchainConnection connection = getThisBlockchainConnection();
        // The connection object is taken on the calling thread, and the listener's onConnection
        // runs on bitcoinj's user thread.
        Threading.USER_THREAD.execute(() -> listener.onConnection(connection));
    }

    private void notifyDisconnect() {
        for (ConnectionEventListener listener : mListeners) {
            Threading.USER_THREAD.execute(listener::onDisconnect);
        }
    }
}
