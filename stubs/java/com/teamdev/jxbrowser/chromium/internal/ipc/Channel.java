// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.Channel): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;

public interface Channel extends Sender {
    long getChannelId();

    ChannelType getType();

    long getBrowserId();

    boolean isClosed();

    void addChannelListener(ChannelListener listener);

    void removeChannelListener(ChannelListener listener);
}
