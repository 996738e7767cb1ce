// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.swing.DefaultNetworkDelegate): the base its callers
// extend, overriding both NetworkDelegate methods.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.NetworkDelegate;

public abstract class DefaultNetworkDelegate implements NetworkDelegate {
}
