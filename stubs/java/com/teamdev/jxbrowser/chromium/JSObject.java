// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.JSObject): a JavaScript object of a WebView page.
// A Java object set as a property is reachable from the page: its public methods are callable from JavaScript.
package com.teamdev.jxbrowser.chromium;

public class JSObject extends JSValue {
    JSObject(Browser browser, netscape.javascript.JSObject object) {
        super(browser, object);
    }

    netscape.javascript.JSObject peer() {
        return (netscape.javascript.JSObject) mValue;
    }

    public JSValue getProperty(String name) {
        return Fx.call(() -> of(mBrowser, peer().getMember(name)));
    }

    public void setProperty(String name, Object value) {
        if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
            mBrowser.keepPageObject(value);
        }
        Fx.call(() -> {
            peer().setMember(name, value);
            return null;
        });
    }
}
