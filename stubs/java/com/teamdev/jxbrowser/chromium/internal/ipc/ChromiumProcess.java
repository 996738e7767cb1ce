// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.ChromiumProcess): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChromiumProcessListener;

public interface ChromiumProcess {
    boolean isStarted();

    int start(int port);

    void addChromiumProcessListener(ChromiumProcessListener listener);

    void removeChromiumProcessListener(ChromiumProcessListener listener);
}
