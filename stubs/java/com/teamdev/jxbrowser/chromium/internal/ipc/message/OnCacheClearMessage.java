// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.OnCacheClearMessage): an IPC message of the project's com/teamdev files; nothing sends it here.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnCacheClearMessage extends Message {
    public int requestId;

    @Override
    public MessageType getType() {
        return MessageType.OnCacheClear;
    }
}
