// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

public interface ChannelListener {
    void onMessageReceived(Message message);
}
