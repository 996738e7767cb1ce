// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.CacheStorageDelegate): compile-only shell for the project's com/teamdev files.
package com.teamdev.jxbrowser.chromium.internal;

public interface CacheStorageDelegate {
    void onClearCache();
}
