// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.ProtocolHandler): answers a page load; null answers
// 404 Not Found.
package com.teamdev.jxbrowser.chromium;

public interface ProtocolHandler {
    URLResponse onRequest(URLRequest request);
}
