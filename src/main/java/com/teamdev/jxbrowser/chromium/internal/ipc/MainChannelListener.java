/*
 * Waits for the Main channel while IPC starts: startMainChannel registers it on the server, and
 * when a Main channel connects it stores that channel in the shared reference and releases the
 * latch that startMainChannel awaits.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerAdapter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener which notifies when main channel established.
 */
final class MainChannelListener extends ServerAdapter {

    private AtomicReference<Channel> channelRef;

    private CountDownLatch latch;

    MainChannelListener(IPC ipc, final AtomicReference<Channel> channelRef,
                        final CountDownLatch latch) {
        this.channelRef = channelRef;
        this.latch = latch;
    }

    @Override
    public void onChannelConnected(final Channel c) {
        IPC.logger.finest("ServerListener.onChannelConnected: channel=" + c);
        if (c.getType() == ChannelType.Main) {
            IPC.logger.finest("Main channel connected");
            // Set before countDown so that the waiting thread finds the channel as soon as it is
            // released.
            channelRef.set(c);
            latch.countDown();
        }
    }
}
