/*
 * Turns the account client into a timer-driven poller: a subclass supplies mPoller, starting
 * schedules it every ten seconds on the shared scheduler, and subscribing runs it once at once.
 * Being connected just means a scheduled task exists; deleting cancels that task and clears the
 * poller.
 */
package com.evrevia.core.network;

import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class AbstractPollServerClient<W extends WalletAccount,T extends AbstractTransaction, A extends AbstractAddress>
        extends AbstractAccountServerClient<W, T, A> {
    /**
     * Used as both the initial delay and the period, so the first scheduled poll comes ten seconds
     * after start.
     */
    private static final int POLL_INTERVAL_SEC = 10;

    private ScheduledFuture mConnection;
    protected Runnable mPoller=null;

    public AbstractPollServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(coinId, coinAddress, connectivityHelper);
    }

    public AbstractPollServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, W account) {
        super(coinId, coinAddress, connectivityHelper, account);
    }

    @Override
    public final void subscribeToBlockchain(AccountBlockchainEventListener listener) {
        mListener = listener;
        // Runs one poll straight away so the listener does not wait for the first scheduled tick;
        // mPoller must be set by then.
        mScheduler.execute(mPoller);
    }

    @Override
    protected void setupNetworkClient(ServerAddress serverAddress) {
        deleteNetworkClient();
    }

    @Override
    protected final boolean isNetworkClientAvailable() {
        return mPoller != null;
    }

    @Override
    protected final void startNetworkClientAsync() {
        if (mConnection != null) {
            // Cancels without interrupting a running poll, so a restart never leaves two schedules
            // active.
            mConnection.cancel(false);
        }

        mConnection = mScheduler.scheduleAtFixedRate(mPoller, POLL_INTERVAL_SEC,
                POLL_INTERVAL_SEC, TimeUnit.SECONDS);
        onNetworkClientConnected();
    }

    @Override
    public final void deleteNetworkClient() {
        if (mConnection != null) {
            mConnection.cancel(false);
            mConnection = null;
            // Clearing the poller makes isNetworkClientAvailable false until a subclass sets a new
            // one; this only happens when a schedule existed.
            mPoller = null;
            onNetworkClientDisconnected();
        }
    }

    @Override
    public final void ping() {
    }

    @Override
    public final boolean isActivelyConnected() {
        return mConnection != null;
    }
}
