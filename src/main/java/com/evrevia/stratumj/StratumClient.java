/*
 * startUp connects, adding TLS with host-name checking when the address asks for it, and sets the
 * reader and writer under mLock. run then reads line after line, and handleLine routes each line
 * either to the handlers of a notification's method or to the future that call() stored in mCalls
 * under the reply's id. call() writes under the same lock that close() takes to set mClosed and
 * close the socket, so no call is written after close. close() runs both when the reader loop ends
 * and when the service is asked to stop.
 */
package com.evrevia.stratumj;

import com.evrevia.core.CrashReporter;
import com.evrevia.stratumj.messages.CallMessage;
import com.evrevia.stratumj.messages.ResultMessage;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stratum (Electrum) client: newline-delimited JSON-RPC over TCP, or over TLS when the server address is secure.
 * Calls get increasing ids and complete with the reply of their id; the calls the server pushes (notifications) go
 * to the handlers subscribed to their method. As a guava Service it runs while connected and terminates when the
 * connection closes; calls still waiting then fail. Handlers run on the reader thread and must not block.
 */
public class StratumClient extends AbstractExecutionThreadService {
    private static final Logger log = LoggerFactory.getLogger(StratumClient.class);
    private static final int CONNECT_TIMEOUT_MS = 15000;

    public interface SubscribeResultHandler {
        /** A notification for the subscribed method. */
        void handle(CallMessage message);
    }

    private final ServerAddress mServerAddress;
    private final AtomicLong mIdCounter = new AtomicLong();
    private final Map<Long, SettableFuture<ResultMessage>> mCalls = new ConcurrentHashMap<>();
    private final Map<String, List<SubscribeResultHandler>> mHandlers = new ConcurrentHashMap<>();
    /**
     * Guards mSocket, mWriter and mClosed together, so one call's line cannot interleave with
     * another's and no write runs after close().
     */
    private final Object mLock = new Object();
    private Socket mSocket;
    private BufferedReader mReader;
    private Writer mWriter;
    private boolean mClosed;

    public StratumClient(ServerAddress address) {
        mServerAddress = address;
    }

    /** Sets the id; the future completes with the reply of that id, or fails on an error reply or a disconnection. */
    public ListenableFuture<ResultMessage> call(CallMessage message) {
        SettableFuture<ResultMessage> future = SettableFuture.create();
        synchronized (mLock) {
            if (mClosed || mWriter == null) {
                future.setException(new IOException("Not connected to " + mServerAddress));
                return future;
            }
            // The future goes into mCalls before the line is written; the reply is handled on the
            // reader thread and could otherwise arrive before its id is known and be logged as a
            // reply to no call.
            long id = mIdCounter.getAndIncrement();
            message.setId(id);
            mCalls.put(id, future);
            try {
                mWriter.write(message.toString());
                mWriter.write('\n');
                mWriter.flush();
            } catch (IOException e) {
                // The entry is removed so it does not linger in mCalls, and the future fails with
                // the write's own exception.
                mCalls.remove(id);
                future.setException(e);
            }
        }
        return future;
    }

    /** call(), and the later notifications of the message's method go to handler. */
    public ListenableFuture<ResultMessage> subscribe(CallMessage message, SubscribeResultHandler handler) {
        // Handlers are registered before the call is sent, so a notification that follows the
        // subscription reply closely still finds them; a handler already on the method's list is
        // not added twice.
        List<SubscribeResultHandler> handlers =
                mHandlers.computeIfAbsent(message.getMethod(), method -> new CopyOnWriteArrayList<>());
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
        return call(message);
    }

    public void unsubscribe(SubscribeResultHandler handler) {
        for (List<SubscribeResultHandler> handlers : mHandlers.values()) {
            handlers.remove(handler);
        }
    }

    public boolean isActive() {
        Socket socket = mSocket;
        return isRunning() && socket != null && !socket.isClosed();
    }

    public ServerAddress getServerAddress() {
        return mServerAddress;
    }

    @Override
    protected String serviceName() {
        return "StratumClient " + mServerAddress;
    }

    @Override
    protected void startUp() throws Exception {
        Socket socket = new Socket();
        // The connect attempt gives up after 15 seconds; the exception ends startUp, so the
        // service fails instead of running.
        socket.connect(new InetSocketAddress(mServerAddress.getHost(), mServerAddress.getPort()), CONNECT_TIMEOUT_MS);
        if (mServerAddress.isSecure()) {
            // The TLS socket is layered on the already connected plain socket; the last argument
            // true makes closing the TLS socket close the underlying one too.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, mServerAddress.getHost(), mServerAddress.getPort(), true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            // With the HTTPS algorithm the handshake also checks that the server's certificate
            // matches the host name, not just that it chains to a trusted root.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
            socket = sslSocket;
        }
        synchronized (mLock) {
            mSocket = socket;
            mReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
        log.info("Connected to {}", mServerAddress);
    }

    @Override
    protected void run() {
        try {
            String line;
            while ((line = mReader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    handleLine(line);
                }
            }
        } catch (IOException e) {
            // A requested shutdown closes the socket from triggerShutdown, which makes readLine
            // throw; by then the service is no longer running, so only an unexpected loss is
            // logged.
            if (isRunning()) {
                log.info("Connection to {} lost: {}", mServerAddress, e.getMessage());
            }
        } finally {
            // Whether the stream ended or failed, close() fails the waiting calls, and returning
            // from run lets the service terminate.
            close();
        }
    }

    @Override
    protected void triggerShutdown() {
        close();
    }

    private void handleLine(String line) {
        try {
            // Only a notification carries a method key; any other line is treated as a result and
            // matched by its id.
            if (new JSONObject(line).has("method")) {
                CallMessage notification = CallMessage.fromJson(line);
                List<SubscribeResultHandler> handlers = mHandlers.get(notification.getMethod());
                if (handlers == null) {
                    log.warn("Unexpected notification {}", line);
                    return;
                }
                for (SubscribeResultHandler handler : handlers) {
                    handler.handle(notification);
                }
                return;
            }
            ResultMessage result = ResultMessage.fromJson(line);
            // remove, not get, so each id is answered once; a duplicate reply finds nothing and is
            // logged.
            SettableFuture<ResultMessage> future = mCalls.remove(result.getId());
            if (future == null) {
                log.warn("Reply to no call: {}", line);
            } else if (result.errorOccured()) {
                future.setException(new IOException(result.getError()));
            } else {
                future.set(result);
            }
        } catch (JSONException e) {
            log.warn("Bad message from {}: {}", mServerAddress, line);
        } catch (RuntimeException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /** Closes the socket and fails the calls still waiting; no call is accepted afterwards. */
    private void close() {
        synchronized (mLock) {
            // mClosed is set under the lock before the socket closes, so a call() that takes the
            // lock afterwards fails at once instead of writing to a closed stream.
            mClosed = true;
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    log.info("Closing {}: {}", mServerAddress, e.getMessage());
                }
            }
        }
        IOException disconnected = new IOException("Disconnected from " + mServerAddress);
        // Each entry is removed before its future is failed; the null check covers an entry the
        // reader thread removed in the meantime.
        for (Long id : mCalls.keySet()) {
            SettableFuture<ResultMessage> future = mCalls.remove(id);
            if (future != null) {
                future.setException(disconnected);
            }
        }
    }
}
