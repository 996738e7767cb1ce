// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.ChromiumMainProcessListener): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public interface ChromiumMainProcessListener {
    void onTerminated();
}
