// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.PacketHandler): compile-only shell for the project's MemoryChannelReader.java.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public interface PacketHandler {
    void onPacket(byte[] data);
}
