// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.Browser): a browser backed by a JavaFX WebView, in the
// shared default BrowserContext. JavaScript calls into Java objects run on the JavaFX thread.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.events.ScriptContextListener;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class Browser {
    /** Marks a page whose script context was announced; also the alert text that announces it (see WebViewLoads). */
    private static final String SCRIPT_CONTEXT_FLAG = "__jxstubScriptContext";
    static final String SCRIPT_CONTEXT_CALL = "<script>alert('" + SCRIPT_CONTEXT_FLAG + "')</script>";

    private final BrowserContext mContext = BrowserContext.DEFAULT;
    private final List<ScriptContextListener> mScriptContextListeners = new CopyOnWriteArrayList<>();
    /** Java objects given to the page: WebView holds them weakly only. */
    private final Set<Object> mPageObjects = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));
    private final WebView mWebView;
    private volatile DialogHandler mDialogHandler;
    private volatile boolean mDisposed;

    public Browser() {
        Fx.start();
        mWebView = Fx.call(this::createWebView);
    }

    private WebView createWebView() {
        WebView view = new WebView();
        view.setContextMenuEnabled(false); // JxBrowser shows no context menu unless given a handler
        WebEngine engine = view.getEngine();
        engine.setOnAlert(event -> onAlert(engine, event.getData()));
        engine.setConfirmHandler(message -> runDialog(handler ->
                handler.onConfirmation(new DialogParams(engine.getLocation(), message)) == CloseStatus.OK, false));
        engine.setPromptHandler(prompt -> {
            PromptDialogParams params = new PromptDialogParams(engine.getLocation(), prompt.getMessage(),
                    prompt.getDefaultValue());
            return runDialog(handler -> handler.onPrompt(params) == CloseStatus.OK ? params.getPromptText() : null,
                    null);
        });
        // pages that no ProtocolHandler served have no early call: their context is announced once loaded
        engine.getLoadWorker().stateProperty().addListener((observable, old, state) -> {
            // Unlike JxBrowser, where this listener runs before the page's own scripts, here those
            // scripts have already run. Objects that the listener sets were therefore absent while
            // they ran.
            if (state == Worker.State.SUCCEEDED
                    && !Boolean.TRUE.equals(engine.executeScript("window." + SCRIPT_CONTEXT_FLAG + " === true"))) {
                onScriptContextCreated(engine);
            }
        });
        return view;
    }

    private void onAlert(WebEngine engine, String message) {
        if (SCRIPT_CONTEXT_FLAG.equals(message)) {
            onScriptContextCreated(engine);
        } else {
            runDialog(handler -> {
                handler.onAlert(new DialogParams(engine.getLocation(), message));
                return null;
            }, null);
        }
    }

    private void onScriptContextCreated(WebEngine engine) {
        if (mDisposed) {
            return;
        }
        engine.executeScript("window." + SCRIPT_CONTEXT_FLAG + " = true");
        ScriptContextEvent event = new ScriptContextEvent(this);
        for (ScriptContextListener listener : mScriptContextListeners) {
            try {
                listener.onScriptContextCreated(event);
            } catch (RuntimeException e) {
                LoggerProvider.getBrowserLogger().log(Level.SEVERE, "script context listener failed", e);
            }
        }
    }

    /**
     * Runs a page dialog through the DialogHandler, which waits on the EDT; meanwhile the JavaFX thread keeps
     * serving in a nested event loop, so the EDT may still call into the page.
     */
    private <T> T runDialog(Function<DialogHandler, T> dialog, T withoutHandler) {
        DialogHandler handler = mDialogHandler;
        if (handler == null) {
            return withoutHandler;
        }
        Object loop = new Object();
        Thread thread = new Thread(() -> {
            T answer = withoutHandler;
            try {
                answer = dialog.apply(handler);
            } catch (RuntimeException e) {
                LoggerProvider.getBrowserLogger().log(Level.SEVERE, "page dialog failed", e);
            }
            T result = answer;
            Platform.runLater(() -> Platform.exitNestedEventLoop(loop, result));
        }, "JxBrowser stand-in dialog");
        thread.setDaemon(true);
        thread.start();
        @SuppressWarnings("unchecked")
        T result = (T) Platform.enterNestedEventLoop(loop);
        return result;
    }

    public BrowserContext getContext() {
        return mContext;
    }

    /** WebView has no zoom gesture: zoom is always off and cannot be turned on. */
    public void setZoomEnabled(boolean enabled) {
        if (enabled) {
            throw new UnsupportedOperationException("JavaFX WebView has no user zoom");
        }
    }

    public DialogHandler getDialogHandler() {
        return mDialogHandler;
    }

    public void setDialogHandler(DialogHandler handler) {
        mDialogHandler = handler;
    }

    public void addScriptContextListener(ScriptContextListener listener) {
        mScriptContextListeners.add(listener);
    }

    public void loadURL(String url) {
        Platform.runLater(() -> mWebView.getEngine().load(url));
    }

    /** The URL of the page shown (WebEngine's location); from any thread. */
    public String getURL() {
        return Fx.call(() -> mWebView.getEngine().getLocation());
    }

    /** Runs the script in the page and waits for its value; from any thread. */
    public JSValue executeJavaScriptAndReturnValue(String script) {
        return Fx.call(() -> JSValue.of(this, mWebView.getEngine().executeScript(script)));
    }

    /** WebView has no DevTools server: as JxBrowser without remote debugging, there is no URL. */
    public String getRemoteDebuggingURL() {
        return null;
    }

    public void dispose() {
        mDisposed = true;
        mScriptContextListeners.clear();
        Platform.runLater(() -> {
            mWebView.getEngine().load(null);
            mPageObjects.clear();
        });
    }

    /** The WebView that shows this browser (for BrowserView; not in JxBrowser). */
    public WebView getWebView() {
        return mWebView;
    }

    void keepPageObject(Object object) {
        mPageObjects.add(object);
    }
}
