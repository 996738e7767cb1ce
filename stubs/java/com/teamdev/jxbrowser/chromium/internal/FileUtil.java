// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.FileUtil): compile-only shell for the project's ChromiumExtractor.java.
package com.teamdev.jxbrowser.chromium.internal;

import java.io.File;
import java.util.List;

public final class FileUtil {
    private FileUtil() {
    }

    public static void restorePermissionsForFile(File file) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public static List<File> filesExist(File dir, List<String> fileNames) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
