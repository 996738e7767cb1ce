// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.StartupChecker): the start-up check of Chromium IPC, which the WebView stand-in
// has not: it refuses, so the project's IPC.java never starts.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public final class StartupChecker {
    private static final StartupChecker INSTANCE = new StartupChecker();

    private StartupChecker() {
    }

    public static StartupChecker getInstance() {
        return INSTANCE;
    }

    public void check() {
        throw new UnsupportedOperationException("no Chromium IPC in the WebView stand-in");
    }
}
