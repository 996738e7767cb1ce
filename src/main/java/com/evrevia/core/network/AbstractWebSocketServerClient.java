/*
 * Runs the account client over a websocket: setupNetworkClient replaces the socket and wires its
 * callbacks to the base connect and disconnect hooks, startNetworkClientAsync opens it, and this
 * class receives the socket's notifications. Subscribing stores the listener before handing off to
 * the subclass. Setup must come before start, since start does nothing without a socket.
 */
package com.evrevia.core.network;

import com.evrevia.core.Preconditions;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWebSocketServerClient<W extends WalletAccount,T extends AbstractTransaction, A extends AbstractAddress>
        extends AbstractAccountServerClient<W,T,A>  implements WebSocketService.NotificationListener
{
    private static final Logger log = LoggerFactory.getLogger(AbstractWebSocketServerClient.class);

    WebSocketService mWebSocket;

    public AbstractWebSocketServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(coinId, coinAddress, connectivityHelper);
    }

    public AbstractWebSocketServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, W account) {
        super(coinId, coinAddress, connectivityHelper, account);
    }

    @Override
    public void subscribeToBlockchain(AccountBlockchainEventListener listener) {
        mListener = listener;
        // The listener is stored first so the subclass can report events as soon as it subscribes.
        subscribeToBlockchainImpl();
    }

    public abstract void subscribeToBlockchainImpl();

    /**
     * Replaces any existing websocket with a new one for the given server address.
     * The connection itself is started later by startNetworkClientAsync().
     */
    @Override
    protected final void setupNetworkClient(ServerAddress serverAddress) {
        deleteNetworkClient();
        String serverAddr= createServerUrl(serverAddress);

        try {
            // A failed connect is routed to the same disconnect hook as a dropped link, so the
            // base class handles both alike.
            mWebSocket= new WebSocketService(serverAddr).addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    // These callbacks read mAccount, which only the account constructor sets.
                    log.info("{} onConnected", mAccount.getName());
                    onNetworkClientConnected();
                }

                @Override
                public void onDisconnected(WebSocket websocket,
                                           WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) {
                    log.info("{} onDisconnected", mAccount.getName());
                    onNetworkClientDisconnected();
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception)
                        throws Exception {
                    log.info("{} connection error: {}", mAccount.getName(), exception.getMessage());
                    onNetworkClientDisconnected();
                }

            });

            // Makes this client the receiver of the socket's notifications.
            mWebSocket.setNotificationListener(this);

        } catch (IOException e) {
            // If the socket can't be built, mWebSocket stays null after the earlier delete, so
            // isNetworkClientAvailable reports false.
            onNetworkClientDisconnected();
        }
    }

    @Override
    protected final boolean isNetworkClientAvailable() {
        return mWebSocket != null;
    }

    @Override
    protected final void startNetworkClientAsync() {
        if (mWebSocket !=null) {
            // Requires that the socket is not yet connected; a repeated start is rejected by the
            // state check.
            Preconditions.checkState(!mWebSocket.isConnected());
            mWebSocket.connectAsynchronously();
        }
    }

    @Override
    public final void deleteNetworkClient() {
        if (mWebSocket !=null) {
            // Disconnects before dropping the reference, so the next setup starts from a fresh
            // socket.
            mWebSocket.disconnect();
        }
        mWebSocket =null;
    }

    @Override
    public final void ping() {
        // No ping is sent for websocket clients
    }

    @Override
    public final boolean isActivelyConnected() {
        // Having a socket is not enough; it must also report itself connected.
        return mWebSocket != null && mWebSocket.isConnected();
    }
}
