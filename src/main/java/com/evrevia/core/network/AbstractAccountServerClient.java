/*
 * Shared base for account-model server clients: it holds the event listener, the wallet account
 * and that account's receive address, builds the server URL from a ServerAddress, and treats a
 * stable connection as an active one. Subclasses supply the transport. Fee estimation here always
 * answers the listener with a not-implemented error.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppException;
import com.evrevia.app.AppResult;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.AccountConnection;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAccountServerClient<W extends WalletAccount,T extends AbstractTransaction, A extends AbstractAddress>
        extends ServerClientBase implements AccountConnection<T, A> {
    private static final Logger log = LoggerFactory.getLogger(AbstractAccountServerClient.class);
    static final String SERVICE_PROTO = "http";
    static final String SERVICE_PROTO_SECURE = "https";
    static final String SERVICE_URI_TEMPLATE = "%s://%s:%d/%s";

    /**
     * Set by subclasses when a caller subscribes; null until then.
     */
    AccountBlockchainEventListener mListener;
    W mAccount;
    A mAddress;

    /**
     * This form leaves mAccount and mAddress null.
     */
    public AbstractAccountServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(coinId, coinAddress, connectivityHelper);
    }

    public AbstractAccountServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, W account) {
        super(coinId, coinAddress, connectivityHelper);
        mAccount = account;
        // Unchecked cast; the receive address is captured once, at construction.
        mAddress = (A) account.getReceiveAddress();
    }

    String createServerUrl(ServerAddress serverAddress) {
        // Locale.US keeps the port digits ASCII whatever the default locale; a null path becomes
        // empty, giving a URL that ends in a slash.
        return String.format(Locale.US, AbstractAccountServerClient.SERVICE_URI_TEMPLATE,
                (serverAddress.isSecure() ? AbstractAccountServerClient.SERVICE_PROTO_SECURE : AbstractAccountServerClient.SERVICE_PROTO),
                serverAddress.getHost(),
                serverAddress.getPort(),
                (serverAddress.getPath() != null ? serverAddress.getPath() : ""));
    }

    @Override
    protected void setupNetworkClient(ServerAddress serverAddress) {
        // Only drops any existing client; subclasses that need a transport override this.
        deleteNetworkClient();
    }

    @Override
    public void estimateFee(WalletAccount.FeePriority feePriority, FeeEstimationListener listener) {
        // Replies synchronously through the listener instead of throwing.
        listener.onFeeEstimation(feePriority, new AppResult<>(new AppException("Fee estimation is not implemented", "ERR_NOT_IMPLEMENTED")));
    }

    @Override
    protected final BlockchainConnection getThisBlockchainConnection() {
        return this;
    }

    @Override
    public final boolean isConnectionStable() {
        // Stability here means being actively connected right now.
        return isActivelyConnected();
    }
}
