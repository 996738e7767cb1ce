// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.JSValue): a JavaScript value of a WebView page.
package com.teamdev.jxbrowser.chromium;

public class JSValue {
    final Browser mBrowser;
    /** As WebView gives it: a String, Number, Boolean, null or a netscape.javascript.JSObject. */
    final Object mValue;

    JSValue(Browser browser, Object value) {
        mBrowser = browser;
        mValue = value;
    }

    /** Wraps a value that WebView returned; on the JavaFX thread. */
    static JSValue of(Browser browser, Object value) {
        if (value instanceof netscape.javascript.JSObject) {
            netscape.javascript.JSObject object = (netscape.javascript.JSObject) value;
            return "function".equals(object.eval("typeof this"))
                    ? new JSFunction(browser, object) : new JSObject(browser, object);
        }
        return new JSValue(browser, value);
    }

    /** The value as a string: a JavaScript string's text, String(value) of any other value. */
    public String getStringValue() {
        return mValue instanceof String ? (String) mValue : String.valueOf(mValue);
    }

    public boolean isFunction() {
        return this instanceof JSFunction;
    }

    public JSObject asObject() {
        return (JSObject) this;
    }

    public JSFunction asFunction() {
        return (JSFunction) this;
    }
}
