/*
 * Turns raw packets from a shared-memory callback into messages and hands each one to the
 * registered channel listeners. The constructor installs a packet handler that deserializes on the
 * callback's thread. Messages go to a copy of the listener list, so a listener may add or remove
 * listeners while a message is being delivered. Failures are logged rather than thrown, so one bad
 * packet or failing listener does not stop the others.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.IPCLogger;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Memory channel for reading side.
 */
public class MemoryChannelReader {
    private static final IPCLogger logger = (IPCLogger) LoggerProvider.getIPCLogger();

    private final MessageSerializer serializer;

    private final List<ChannelListener> channelListeners;

    /**
     * Used only to label log lines; it is null until setSocketInfo is called.
     */
    private SocketInfo socketInfo;

    public MemoryChannelReader(SharedMemoryCallback callback) {
        this.serializer = new MessageSerializer();
        this.channelListeners = new CopyOnWriteArrayList<ChannelListener>();
        callback.setPacketHandler(new PacketHandler() {
            @Override
            public void onPacket(byte[] data) {
                try {
                    // Exceptions that escape readMessage, mainly from deserialization, end here,
                    // so the callback keeps delivering later packets.
                    readMessage(data);
                } catch (Exception e) {
                    String hex = Arrays.toString(data);
                    logger.log(Level.SEVERE, "Failed to deserialize message. Message data: " + hex, e);
                }
            }
        });
    }

    public void setSocketInfo(SocketInfo socketInfo) {
        this.socketInfo = socketInfo;
    }

    public void addChannelListener(ChannelListener listener) {
        // A listener that is already registered is not added again, so it gets each message once.
        if (!channelListeners.contains(listener)) {
            channelListeners.add(listener);
        }
    }

    public void removeChannelListener(ChannelListener listener) {
        channelListeners.remove(listener);
    }

    public List<ChannelListener> getChannelListeners() {
        return new ArrayList<ChannelListener>(channelListeners);
    }

    /**
     * Deserializes the packet and passes the message to the channel listeners.
     */
    private void readMessage(byte[] data) {
        Message message = serializer.deserialize(data, data.length);
        // The log text is built only when FINE is loggable; message types enabled in IPCLogger are
        // logged at FINE and all others at FINER.
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder builder = new StringBuilder()
                    .append("READ:  ").append(message)
                    .append(", ").append(socketInfo);
            if (logger.isMessageTypeEnabled(message.getType())) {
                logger.fine(builder.toString());
            } else {
                logger.finer(builder.toString());
            }
        }
        List<ChannelListener> listeners = getChannelListeners();
        for (ChannelListener listener : listeners) {
            try {
                listener.onMessageReceived(message);
            } catch (Exception e) {
                logger.log(Level.WARNING,
                        "Failed to process message: " + message, e);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Failed to process message.", e);
            }
        }
    }
}
