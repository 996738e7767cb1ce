// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.HttpHeadersEx): the headers of a URLResponse.
package com.teamdev.jxbrowser.chromium;

import java.util.Map;
import java.util.TreeMap;

public class HttpHeadersEx {
    private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    HttpHeadersEx() {
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    Map<String, String> asMap() {
        return mHeaders;
    }
}
