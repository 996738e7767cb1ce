// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageSerializer): compile-only shell for the project's MemoryChannelReader.java; there are no
// Chromium packets to read.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class MessageSerializer {
    public Message deserialize(byte[] data, int length) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
