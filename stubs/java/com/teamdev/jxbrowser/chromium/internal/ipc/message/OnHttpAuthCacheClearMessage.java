// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHttpAuthCacheClearMessage): an IPC message of the project's com/teamdev files; nothing sends it here.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnHttpAuthCacheClearMessage extends Message {
    public int requestId;

    @Override
    public MessageType getType() {
        return MessageType.OnClearHttpAuthCache;
    }
}
