// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget): compile-only shell for the project's DisplayWatcherClosure.java;
// the lightweight Chromium widget does not exist in the WebView stand-in.
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

import java.awt.Component;
import java.awt.Point;

public class LightWeightWidget {
    Display display;

    private LightWeightWidget() {
    }

    static Point access$37800(LightWeightWidget widget, Component component) {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    public Channel getChannel() {
        throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
    }

    static final class Display {
        private Display() {
        }

        double getDeviceScaleFactor() {
            throw new UnsupportedOperationException("no Chromium in the WebView stand-in");
        }
    }
}
