// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.ShutdownMessage): an IPC message of the project's com/teamdev files; nothing sends it here.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ShutdownMessage extends Message {
    @Override
    public MessageType getType() {
        return MessageType.Shutdown;
    }
}
