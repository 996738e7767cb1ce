// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.JSFunction): a JavaScript function of a WebView page.
package com.teamdev.jxbrowser.chromium;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

public class JSFunction extends JSObject {
    JSFunction(Browser browser, netscape.javascript.JSObject function) {
        super(browser, function);
    }

    /**
     * Calls the function with the given this and arguments on the JavaFX thread. Called on that thread (from Java
     * code that the page called), it runs at once, so that waiting for the result there cannot block.
     */
    public Future<JSValue> invokeAsync(JSObject thisObject, Object... args) {
        Object[] callArgs = new Object[args.length + 1];
        callArgs[0] = thisObject == null ? null : thisObject.peer();
        System.arraycopy(args, 0, callArgs, 1, args.length);
        FutureTask<JSValue> call = new FutureTask<>(() -> of(mBrowser, peer().call("call", callArgs)));
        if (Platform.isFxApplicationThread()) {
            call.run();
        } else {
            Platform.runLater(call);
        }
        return call;
    }
}
