// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.UnloadDialogParams): compile-only shell for the project's DefaultDialogHandler.java
// (WebView has no before-unload dialog hook).
package com.teamdev.jxbrowser.chromium;

public interface UnloadDialogParams {
    String getMessage();

    boolean isReload();
}
