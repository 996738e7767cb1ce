// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerAdapter): compile-only shell for the project's IPC files; an adapter that ignores the events its subclass does not override.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

public abstract class ServerAdapter implements ServerListener {
    @Override
    public void onChannelConnected(Channel channel) {
    }

    @Override
    public void onChannelDisconnected(Channel channel) {
    }
}
