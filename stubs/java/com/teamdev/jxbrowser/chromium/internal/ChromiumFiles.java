// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ChromiumFiles): compile-only shell for the project's com/teamdev files.
package com.teamdev.jxbrowser.chromium.internal;

public interface ChromiumFiles {
    java.util.List<ChromiumFile> getFiles();
}
