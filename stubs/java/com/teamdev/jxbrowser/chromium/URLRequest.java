// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.URLRequest): a page load handed to a ProtocolHandler.
package com.teamdev.jxbrowser.chromium;

public class URLRequest {
    private final String mURL;

    URLRequest(String url) {
        mURL = url;
    }

    public String getURL() {
        return mURL;
    }
}
