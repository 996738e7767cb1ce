// Part of the JxBrowser 6 stand-in (no JxBrowser counterpart): starts JavaFX once and runs WebView work on the
// JavaFX thread, which WebView requires.
package com.teamdev.jxbrowser.chromium;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

final class Fx {
    private static final long TIMEOUT_SECONDS = 60;
    private static boolean sStarted;

    private Fx() {
    }

    static synchronized void start() {
        if (sStarted) {
            return;
        }
        WebViewLoads.install();
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyRunning) {
            // started by a JFXPanel before the first Browser
        }
        Platform.setImplicitExit(false);
        sStarted = true;
    }

    /** Runs the task on the JavaFX thread (in place when already on it) and returns its result. */
    static <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        if (Platform.isFxApplicationThread()) {
            future.run();
        } else {
            Platform.runLater(future);
        }
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted waiting for the JavaFX thread", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (TimeoutException e) {
            future.cancel(false);
            throw new IllegalStateException("the JavaFX thread did not answer in " + TIMEOUT_SECONDS + " s", e);
        }
    }
}
