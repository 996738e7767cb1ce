// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerListener): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

public interface ServerListener {
    void onChannelConnected(Channel channel);

    void onChannelDisconnected(Channel channel);
}
