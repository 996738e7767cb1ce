// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.NetworkDelegate): told of each page load, on the
// loading thread (not the EDT): onBeforeURLRequest for every load, onBeforeSendHeaders before one goes out to
// the network.
package com.teamdev.jxbrowser.chromium;

public interface NetworkDelegate {
    void onBeforeURLRequest(BeforeURLRequestParams params);

    void onBeforeSendHeaders(BeforeSendHeadersParams params);
}
