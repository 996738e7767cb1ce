// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ChromiumArchive): compile-only shell for the project's com/teamdev files.
package com.teamdev.jxbrowser.chromium.internal;

public interface ChromiumArchive {
    String getArchiveName();
    ChromiumFiles getChromiumFiles();
}
