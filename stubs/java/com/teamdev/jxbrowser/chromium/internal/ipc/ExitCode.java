// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.ExitCode): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

final class ExitCode {
    private ExitCode() {
    }

    static boolean isNotOK(int exitCode) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
