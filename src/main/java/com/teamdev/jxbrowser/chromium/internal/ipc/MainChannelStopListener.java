/*
 * Releases the latch that stopMainChannel awaits after it sends ShutdownMessage, once the server
 * reports that the Main channel with the recorded id has disconnected; any other channel,
 * including a Main channel with another id, is ignored.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerAdapter;

import java.util.concurrent.CountDownLatch;

/**
 * Listener which notifies when main channel stopped.
 */
final class MainChannelStopListener extends ServerAdapter {

    private long channelId;
    private CountDownLatch latch;

    MainChannelStopListener(IPC ipc, final long channelId, final CountDownLatch latch) {
        this.channelId = channelId;
        this.latch = latch;
    }

    @Override
    public void onChannelDisconnected(final Channel c) {
        if (c.getChannelId() == channelId && c.getType() == ChannelType.Main) {
            IPC.logger.info("Main channel is stopped.");
            latch.countDown();
        }
    }
}
