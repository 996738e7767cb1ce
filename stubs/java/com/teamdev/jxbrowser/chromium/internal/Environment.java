// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.Environment): compile-only shell for the project's IPC.java.
package com.teamdev.jxbrowser.chromium.internal;

public final class Environment {
    private Environment() {
    }

    public static void traceEnvironment() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public static void checkEnvironment() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public static boolean isMac() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
