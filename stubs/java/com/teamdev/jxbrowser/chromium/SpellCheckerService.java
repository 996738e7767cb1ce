// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.SpellCheckerService). JavaFX WebView has no spell
// checker, so spell checking is always off; it cannot be turned on.
package com.teamdev.jxbrowser.chromium;

public class SpellCheckerService {
    SpellCheckerService() {
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            throw new UnsupportedOperationException("JavaFX WebView has no spell checker");
        }
    }
}
