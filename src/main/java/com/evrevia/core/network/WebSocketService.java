/*
 * Runs request and response messages over one web socket by tagging each outgoing JSON object with
 * a numeric id. request stores a future under that id before sending. Each incoming text frame is
 * parsed, and a message whose id matches a waiting future completes and removes it. Every other
 * message goes to the notification listener. Connection events are forwarded to a single optional
 * WebSocketListener.
 */
package com.evrevia.core.network;

import com.evrevia.core.CrashReporter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketService {
    private static final Logger log = LoggerFactory.getLogger(WebSocketService.class);
    /**
     * Connection timeout in milliseconds (15 seconds).
     */
    private static final int TIMEOUT = 15000;

    /**
     * 540000 ms is a ping every 9 minutes.
     */
    private static final int PING_INTERVAL = 540000; //ms

    /**
     * Key of the id field added to outgoing requests and read from incoming replies.
     */
    public static final String ID = "id";

    private final WebSocket mWebSocket;
    /**
     * Starts at 0, so the first request is sent with id 0, then 1, and so on.
     */
    private AtomicLong mIdCounter = new AtomicLong();
    /**
     * Maps the ids of pending requests to the futures their callers are waiting on.
     */
    private final ConcurrentHashMap<Long, SettableFuture<JSONObject>> mCallers = new ConcurrentHashMap<>();

    /**
     * Only one listener is held; mListener stays null until addListener is called.
     */
    private WebSocketListener mListener;
    private NotificationListener mNotificationListener;

    /**
     * Only creates and configures the socket; no connection is made until connectAsynchronously.
     * Frames may be compressed with the permessage-deflate extension.
     */
    public WebSocketService(String uri) throws IOException {
        mWebSocket = new WebSocketFactory()
                .setConnectionTimeout(TIMEOUT)
                .createSocket(uri)
                .addListener(new WebSocketAdapter() {
                    @Override
                    public void onTextMessage(WebSocket websocket, String message) {
                        parseResponse(message);
                    }

                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        if (mListener != null) mListener.onConnected(websocket, headers);
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        if (mListener != null) {
                            mListener.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        }
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                        if (mListener != null) mListener.onConnectError(websocket, exception);
                    }
                })
                .addExtension("permessage-deflate");

        mWebSocket.setPingInterval(PING_INTERVAL);
    }

    /**
     * Replaces any earlier listener rather than adding to it, and returns this for chaining.
     */
    public WebSocketService addListener(WebSocketListener listener) {
        mListener = listener;
        return this;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        mNotificationListener = notificationListener;
    }

    public boolean isConnected() {
        return mWebSocket.isOpen();
    }

    public void connectAsynchronously() {
        mWebSocket.connectAsynchronously();
    }

    public void disconnect() {
        mWebSocket.disconnect();
    }

    /**
     * For example, a message with id 3 while request 3 is pending completes that future with the
     * whole object. An id with no pending request, or no id at all, goes to the notification
     * listener. Text that is not a JSON object is reported to CrashReporter and dropped.
     */
    private void parseResponse(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            if (obj.has(ID)) {
                // Falls back to -1 when the id cannot be read as a number, which sends the message
                // down the notification path.
                long id = obj.optLong(ID, -1);
                if (id > -1 && mCallers.containsKey(id)) {
                    SettableFuture<JSONObject> future = mCallers.get(id);
                    // Removing the entry means a duplicate reply with the same id is treated as a
                    // notification.
                    mCallers.remove(id);
                    future.set(obj);
                    return; // All good
                }
            }

            // Otherwise the message wasn't assigned to any waiting caller
            if (mNotificationListener != null) mNotificationListener.onNotification(obj);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /**
     * The caller's message object is changed in place by adding the id.
     */
    public ListenableFuture<JSONObject> request(JSONObject message) {
        SettableFuture<JSONObject> future = SettableFuture.create();
        long id = mIdCounter.getAndIncrement();
        try {
            message.put(ID, id);
            // The future is registered before sending so that a fast reply finds its caller. If
            // building or sending the message throws, the returned future fails with that
            // exception.
            mCallers.put(id, future);
            mWebSocket.sendText(message.toString());
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            future.setException(e);
        }
        return future;
    }

    /**
     * Sends a message without an id or a future; any reply reaches the notification listener
     * unless it carries the id of a pending request.
     */
    public void sendRawData(JSONObject message) {
        sendRawData(message.toString());
    }

    public void sendRawData(String message) {
        mWebSocket.sendText(message);
    }

    /**
     * Receives every parsed message that does not answer a pending request.
     */
    public interface NotificationListener {
        void onNotification(JSONObject notification);
    }
}
