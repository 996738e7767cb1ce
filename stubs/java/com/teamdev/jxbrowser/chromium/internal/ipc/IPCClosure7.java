// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.IPCClosure7): compile-only shell for the project's IPC files; it waits for a Chromium channel, which never comes here.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener;

import java.util.concurrent.CountDownLatch;

final class IPCClosure7 implements IPCChannelListener {
    IPCClosure7(IPC ipc, long channelId, ChannelType type, CountDownLatch latch) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    @Override
    public void onMainChannelAdded(Channel channel) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    @Override
    public void onMainChannelRemoved(Channel channel) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    @Override
    public void onChannelAdded(Channel channel) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
