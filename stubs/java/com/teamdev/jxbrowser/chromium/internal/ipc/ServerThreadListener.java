// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.ServerThreadListener): compile-only shell for the project's IPC files; it follows the IPC server, which never starts here.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerAdapter;

final class ServerThreadListener extends ServerAdapter {
    ServerThreadListener(ServerThreadRunnable runnable) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
