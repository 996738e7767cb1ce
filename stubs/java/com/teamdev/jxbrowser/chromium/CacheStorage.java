// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.CacheStorage): compile-only shell for the project's ChannelCacheStorage.java.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.Callback;

public interface CacheStorage {
    void clearCache();

    void clearCache(Callback onCacheCleared);

    void clearHttpAuthenticationCache(Callback onHttpAuthCacheCleared);
}
