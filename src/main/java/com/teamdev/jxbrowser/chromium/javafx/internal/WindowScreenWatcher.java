/*
 * Passes JavaFX window changes that affect rendering on to an Observer. A render-scale change on
 * either axis reports the new scale value, and a window becoming shown reports a plain update.
 * attach and detach add and remove the same two listener instances, so one watcher can follow
 * several windows, but its callbacks do not say which window changed.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Window;

public class WindowScreenWatcher {
    private final Observer observer;
    /**
     * One instance listens to both the X and Y scale properties, so the value passed on is that of
     * whichever axis changed.
     */
    private final ChangeListener<Number> scaleFactorListener;
    private final WindowShowingListener windowShowingListener;

    public WindowScreenWatcher(Observer observer) {
        this.observer = observer;
        this.scaleFactorListener = new ScaleFactorListener();
        this.windowShowingListener = new WindowShowingListener();
    }

    public void attach(Window window) {
        window.renderScaleXProperty().addListener(scaleFactorListener);
        window.renderScaleYProperty().addListener(scaleFactorListener);
        window.showingProperty().addListener(windowShowingListener);
    }

    public void detach(Window window) {
        window.renderScaleXProperty().removeListener(scaleFactorListener);
        window.renderScaleYProperty().removeListener(scaleFactorListener);
        window.showingProperty().removeListener(windowShowingListener);
    }

    private class ScaleFactorListener implements ChangeListener<Number> {

        @Override
        public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
            observer.onScreenUpdated(newValue.doubleValue());
        }
    }

    private class WindowShowingListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> value,
                            Boolean oldValue, Boolean newValue) {
            // Only the change to shown triggers an update; hiding the window is ignored.
            if (newValue) {
                observer.onScreenUpdated();
            }
        }
    }

    public interface Observer {
        void onScreenUpdated(double newValue);

        void onScreenUpdated();
    }
}
