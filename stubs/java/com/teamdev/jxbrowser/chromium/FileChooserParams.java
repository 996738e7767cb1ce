// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.FileChooserParams): compile-only shell for the project's DefaultDialogHandler.java
// (WebView has no file chooser hook).
package com.teamdev.jxbrowser.chromium;

import java.io.File;
import java.util.Set;

public interface FileChooserParams {
    FileChooserMode getMode();

    Set<String> getAcceptableExtensions();

    String getFilterDescription();

    String getDefaultFileName();

    void setSelectedFiles(File... files);
}
