// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.Server): compile-only shell for the project's IPC files; the IPC server talks to Chromium, which the WebView stand-in has not.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerListener;

public class Server {
    public boolean isStarted() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public void start() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public void stop() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public int getPort() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public void addServerListener(ServerListener listener) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public void removeServerListener(ServerListener listener) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }
}
