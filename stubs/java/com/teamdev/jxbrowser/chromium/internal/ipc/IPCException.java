// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.IPCException): for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public class IPCException extends RuntimeException {
    public IPCException(String message) {
        super(message);
    }

    public IPCException(String message, Throwable cause) {
        super(message, cause);
    }
}
