// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.XZExtractor): compile-only shell for the project's
// ChromiumExtractor.java; there is no Chromium archive to extract.
package com.teamdev.jxbrowser.chromium.internal;

import java.io.File;

public final class XZExtractor {
    private XZExtractor() {
    }

    public static void extract(File dir, ChromiumArchive archive) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public static void locateArchive(String archiveName) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
