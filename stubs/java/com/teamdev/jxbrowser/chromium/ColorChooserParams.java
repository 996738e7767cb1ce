// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ColorChooserParams): compile-only shell for the project's DefaultDialogHandler.java
// (WebView has no colour chooser hook).
package com.teamdev.jxbrowser.chromium;

import java.awt.Color;

public interface ColorChooserParams {
    Color getColor();

    void setColor(Color color);
}
