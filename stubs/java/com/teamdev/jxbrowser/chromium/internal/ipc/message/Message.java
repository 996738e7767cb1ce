// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.Message): the IPC message base of the project's com/teamdev files.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public abstract class Message {
    public abstract MessageType getType();
}
