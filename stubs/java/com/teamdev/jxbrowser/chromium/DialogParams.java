// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.DialogParams): the page URL and message of a JavaScript alert or confirm.
package com.teamdev.jxbrowser.chromium;

public class DialogParams {
    private final String mURL;
    private final String mMessage;

    DialogParams(String url, String message) {
        mURL = url;
        mMessage = message;
    }

    public String getURL() {
        return mURL;
    }

    public String getMessage() {
        return mMessage;
    }
}
