// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType): compile-only shell for the project's IPC files.
package com.teamdev.jxbrowser.chromium.internal.ipc;

public enum ChannelType {
    Main, Render
}
