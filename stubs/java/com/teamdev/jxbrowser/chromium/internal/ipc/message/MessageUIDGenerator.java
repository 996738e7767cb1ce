// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator): compile-only shell for the project's ChannelCacheStorage.java.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public final class MessageUIDGenerator {
    private MessageUIDGenerator() {
    }

    public static int generate() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
