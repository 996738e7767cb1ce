// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.NetworkService): holds the NetworkDelegate told of
// every page load.
package com.teamdev.jxbrowser.chromium;

public class NetworkService {
    private volatile NetworkDelegate mNetworkDelegate;

    NetworkService() {
    }

    public void setNetworkDelegate(NetworkDelegate delegate) {
        mNetworkDelegate = delegate;
    }

    NetworkDelegate getNetworkDelegate() {
        return mNetworkDelegate;
    }
}
