// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.SocketInfo): compile-only shell for the project's MemoryChannelReader.java.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public final class SocketInfo {
    private SocketInfo() {
    }
}
