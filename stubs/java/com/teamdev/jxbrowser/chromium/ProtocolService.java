// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ProtocolService): the handlers that answer the page
// loads of a scheme instead of the network. The WebView stand-in can take over http and https only.
package com.teamdev.jxbrowser.chromium;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtocolService {
    private final Map<String, ProtocolHandler> mHandlers = new ConcurrentHashMap<>();

    ProtocolService() {
    }

    public void setProtocolHandler(String scheme, ProtocolHandler handler) {
        if (!WebViewLoads.SCHEMES.contains(scheme)) {
            throw new UnsupportedOperationException("the WebView stand-in serves only http and https from handlers");
        }
        if (handler == null) {
            mHandlers.remove(scheme);
        } else {
            mHandlers.put(scheme, handler);
        }
    }

    ProtocolHandler getProtocolHandler(String scheme) {
        return mHandlers.get(scheme);
    }
}
