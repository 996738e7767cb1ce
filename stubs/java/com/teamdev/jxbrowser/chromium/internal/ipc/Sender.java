// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.Sender): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

public interface Sender {
    void send(Message message);

    <T extends Message> T post(T message);
}
