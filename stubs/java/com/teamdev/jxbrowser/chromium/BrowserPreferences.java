// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.BrowserPreferences): the Chromium switches and the
// Chromium directory. The WebView stand-in runs no Chromium, so the switches are logged and have no effect.
package com.teamdev.jxbrowser.chromium;

import java.util.Arrays;

public final class BrowserPreferences {
    private BrowserPreferences() {
    }

    public static void setChromiumSwitches(String... switches) {
        LoggerProvider.getBrowserLogger().info("Chromium switches have no effect on the WebView stand-in: "
                + Arrays.toString(switches));
    }

    public static String getChromiumDir() {
        return System.getProperty("jxbrowser.chromium.dir");
    }
}
