// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

public interface IPCChannelListener {
    void onMainChannelAdded(Channel channel);

    void onMainChannelRemoved(Channel channel);

    void onChannelAdded(Channel channel);

    void onChannelRemoved(Channel channel);
}
