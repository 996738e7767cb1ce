// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ChromiumFile): compile-only shell for the project's com/teamdev files.
package com.teamdev.jxbrowser.chromium.internal;

public interface ChromiumFile {
    String getFileName();
    boolean isExecutable();
}
