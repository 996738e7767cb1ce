// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ReloadPostDataParams): compile-only shell for the project's DefaultDialogHandler.java
// (WebView has no form resubmission hook).
package com.teamdev.jxbrowser.chromium;

public interface ReloadPostDataParams {
}
