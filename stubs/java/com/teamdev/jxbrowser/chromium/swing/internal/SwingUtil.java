// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.swing.internal.SwingUtil): compile-only shell for the project's DisplayWatcherClosure.java.
package com.teamdev.jxbrowser.chromium.swing.internal;

final class SwingUtil {
    private SwingUtil() {
    }

    static boolean isDpiAware() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
