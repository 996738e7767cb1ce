// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType): the types of the IPC messages the project's com/teamdev files name.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public enum MessageType {
    ClearCache, ClearHttpAuthenticationCache, OnCacheClear, OnClearHttpAuthCache, Shutdown, ForwardMouseWheel
}
