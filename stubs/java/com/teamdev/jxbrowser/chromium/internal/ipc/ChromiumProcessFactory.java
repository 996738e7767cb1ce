// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.ChromiumProcessFactory): compile-only shell for the project's IPC files; there is no Chromium process to start.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public final class ChromiumProcessFactory {
    private ChromiumProcessFactory() {
    }

    public static ChromiumProcess create(String chromiumDir) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
