// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.LatchUtil): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import java.util.concurrent.CountDownLatch;

final class LatchUtil {
    private LatchUtil() {
    }

    static void await(CountDownLatch latch, RuntimeException onTimeout) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    static void await(CountDownLatch latch, RuntimeException onTimeout, long timeoutSeconds) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
