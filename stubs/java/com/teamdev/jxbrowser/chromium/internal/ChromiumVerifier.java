// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ChromiumVerifier): compile-only shell for the project's IPC.java;
// there are no Chromium binaries to verify.
package com.teamdev.jxbrowser.chromium.internal;

import java.io.File;

public class ChromiumVerifier {
    public boolean verify(File dir, ChromiumFiles files) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
