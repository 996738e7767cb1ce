// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.events.Callback): compile-only shell for the project's ChannelCacheStorage.java.
package com.teamdev.jxbrowser.chromium.events;

public interface Callback {
    void invoke();
}
