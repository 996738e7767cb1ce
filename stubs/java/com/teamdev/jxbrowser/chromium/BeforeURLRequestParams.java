// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.BeforeURLRequestParams): the page load about to start.
package com.teamdev.jxbrowser.chromium;

public class BeforeURLRequestParams {
    private final String mURL;

    BeforeURLRequestParams(String url) {
        mURL = url;
    }

    public String getURL() {
        return mURL;
    }
}
