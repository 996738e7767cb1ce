// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.Certificate): compile-only shell for the project's DefaultDialogHandler.java
// (WebView has no client certificate hook).
package com.teamdev.jxbrowser.chromium;

public interface Certificate {
}
