// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.events.ChromiumProcessListener): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

public interface ChromiumProcessListener {
    void onExit(long exitCode);
}
