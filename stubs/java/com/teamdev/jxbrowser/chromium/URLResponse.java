// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.URLResponse): a ProtocolHandler's answer, served with
// status 200.
package com.teamdev.jxbrowser.chromium;

public class URLResponse {
    private final HttpHeadersEx mHeaders = new HttpHeadersEx();
    private byte[] mData = new byte[0];

    public URLResponse() {
    }

    public void setData(byte[] data) {
        mData = data;
    }

    byte[] getData() {
        return mData;
    }

    public HttpHeadersEx getHeaders() {
        return mHeaders;
    }
}
