// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.swing.BrowserView): a Swing component showing the
// Browser's JavaFX WebView in a JFXPanel. Page dialogs go through the project's DefaultDialogHandler.
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

public class BrowserView extends JPanel {
    private final JFXPanel mPanel = new JFXPanel();
    private final Browser mBrowser;

    public BrowserView(Browser browser) {
        super(new BorderLayout());
        mBrowser = browser;
        add(mPanel, BorderLayout.CENTER);
        if (browser.getDialogHandler() == null) {
            browser.setDialogHandler(new DefaultDialogHandler(this));
        }
        // The page shown here is a JavaFX WebView, whereas JxBrowser's own BrowserView shows a
        // page rendered by Chromium.
        WebView webView = browser.getWebView();
        Platform.runLater(() -> mPanel.setScene(new Scene(webView)));
    }

    public Browser getBrowser() {
        return mBrowser;
    }

    /** The JFXPanel keeps the page's mouse events: listeners of the view listen on it too. */
    @Override
    public synchronized void addMouseListener(MouseListener listener) {
        super.addMouseListener(listener);
        mPanel.addMouseListener(listener);
    }

    @Override
    public synchronized void removeMouseListener(MouseListener listener) {
        super.removeMouseListener(listener);
        mPanel.removeMouseListener(listener);
    }
}
