// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.CloseStatus): how a page dialog was closed.
package com.teamdev.jxbrowser.chromium;

public enum CloseStatus {
    OK, CANCEL
}
