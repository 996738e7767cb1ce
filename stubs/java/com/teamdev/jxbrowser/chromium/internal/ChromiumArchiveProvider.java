// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ChromiumArchiveProvider): compile-only shell for the project's IPC.java.
package com.teamdev.jxbrowser.chromium.internal;

import java.util.List;

public final class ChromiumArchiveProvider {
    private ChromiumArchiveProvider() {
    }

    public static List<ChromiumArchive> getChromiumArchives() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
