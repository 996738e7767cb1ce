// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.FileChooserMode): for the project's DefaultDialogHandler.java.
package com.teamdev.jxbrowser.chromium;

public enum FileChooserMode {
    Open, OpenMultiple, Save
}
