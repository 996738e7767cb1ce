/*
 * Sends cache-clearing requests over an IPC Channel and runs each caller's completion callback
 * once the matching reply comes back. Each request gets an ID from MessageUIDGenerator. A non-null
 * callback is stored under that ID before the message is sent. The inner MessageDispatcher,
 * registered on the channel by the constructor, removes the callback when an OnCacheClear or
 * OnClearHttpAuthCache reply carries that ID and queues it on the EventQueue. After dispose
 * detaches the dispatcher, replies are no longer handled.
 */
package com.teamdev.jxbrowser.chromium.internal;

import com.teamdev.jxbrowser.chromium.CacheStorage;
import com.teamdev.jxbrowser.chromium.events.Callback;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ClearCacheMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ClearHttpAuthenticationCacheMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnCacheClearMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHttpAuthCacheClearMessage;

import java.util.HashMap;
import java.util.Map;

public class ChannelCacheStorage implements CacheStorage {
    private final Channel channel;
    private final EventQueue eventQueue;
    /**
     * Keyed by request ID. Each entry is removed when its reply arrives, so a reply whose ID is
     * unknown or already used finds nothing and runs no callback.
     */
    private final Map<Integer, Callback> pendingCallbacks;
    private final CacheStorageDelegate delegate;
    private final ChannelListener listener;

    public ChannelCacheStorage(Channel channel, EventQueue eventQueue,
                               CacheStorageDelegate delegate) {
        this.channel = channel;
        this.eventQueue = eventQueue;
        this.delegate = delegate;
        listener = new MessageDispatcher();
        channel.addChannelListener(listener);
        pendingCallbacks = new HashMap<Integer, Callback>();
    }

    public void dispose(){
        channel.removeChannelListener(listener);
    }

    @Override
    public synchronized void clearCache() {
        // Passes null, so no callback is stored, but the delegate is still notified and the
        // request is still sent.
        clearCache(null);
    }

    @Override
    public synchronized void clearCache(Callback onCacheCleared) {
        ClearCacheMessage message = new ClearCacheMessage();
        message.requestId = MessageUIDGenerator.generate();
        if (onCacheCleared != null) {
            // Stored before send so that a reply delivered quickly by the channel still finds its
            // callback.
            pendingCallbacks.put(message.requestId, onCacheCleared);
        }
        // Only this method notifies the delegate, and it does so before the request goes out;
        // clearing the HTTP authentication cache skips the delegate.
        if(delegate != null){
            delegate.onClearCache();
        }
        channel.send(message);
    }

    @Override
    public synchronized void clearHttpAuthenticationCache(Callback onHttpAuthCacheCleared) {
        final ClearHttpAuthenticationCacheMessage message = new ClearHttpAuthenticationCacheMessage();
        message.requestId = MessageUIDGenerator.generate();
        if (onHttpAuthCacheCleared != null) {
            pendingCallbacks.put(message.requestId, onHttpAuthCacheCleared);
        }
        channel.send(message);
    }

    final class MessageDispatcher implements ChannelListener {
        /**
         * Alias for the enclosing instance, used to reach its pending callbacks and event queue.
         */
        private ChannelCacheStorage storage = ChannelCacheStorage.this;

        @Override
        public final void onMessageReceived(Message message) {
            MessageType messageType = message.getType();

            // Any other message type matches neither branch and is ignored.
            if(messageType == MessageType.OnCacheClear){
                final OnCacheClearMessage onCacheClearMessage = (OnCacheClearMessage) message;
                final Callback callback = storage.pendingCallbacks.remove(
                        onCacheClearMessage.requestId);
                if (callback != null) {
                    // The callback runs later on the event queue rather than on the thread that
                    // delivered the channel message.
                    storage.eventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke();
                        }
                    });
                }
            }

            if(messageType == MessageType.OnClearHttpAuthCache){
                final OnHttpAuthCacheClearMessage onCacheClearMessage = (OnHttpAuthCacheClearMessage) message;
                final Callback callback = storage.pendingCallbacks.remove(
                        onCacheClearMessage.requestId);
                if (callback != null) {
                    storage.eventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke();
                        }
                    });
                }
            }
        }
    }
}
