// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.IPCLogger): the IPC logger of the project's MemoryChannelReader.java;
// its per-message-type filter belongs to Chromium IPC, which the WebView stand-in has not.
package com.teamdev.jxbrowser.chromium.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;

import java.util.logging.Logger;

public class IPCLogger extends Logger {
    public IPCLogger(String name) {
        super(name, null);
    }

    public boolean isMessageTypeEnabled(MessageType type) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
