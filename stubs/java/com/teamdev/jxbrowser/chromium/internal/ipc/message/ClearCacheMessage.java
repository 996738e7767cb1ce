// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.ClearCacheMessage): an IPC message of the project's com/teamdev files; nothing sends it here.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ClearCacheMessage extends Message {
    public int requestId;

    @Override
    public MessageType getType() {
        return MessageType.ClearCache;
    }
}
