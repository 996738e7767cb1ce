/*
 * Shows the Bidali gift-card page in a lazily created singleton frame with its own embedded
 * browser. Each new script context gets the Bidali bridge as window.Bidali. http requests are
 * answered from local or bundled UI files by the same mapping the main window uses. Clicks and
 * wheel scrolls send the "resetIdleTimer" callback through the shared EvreviaBridge. Closing only
 * hides the frame, and showWindow reloads the page before showing the same instance again.
 */
package com.evrevia.desktop.windows;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.desktop.bridge.BidaliBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.utils.UiUtils;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.ProtocolHandler;
import com.teamdev.jxbrowser.chromium.ProtocolService;
import com.teamdev.jxbrowser.chromium.URLRequest;
import com.teamdev.jxbrowser.chromium.URLResponse;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class BidaliWindow extends JFrame implements MouseWheelListener {
    private static BidaliWindow mBidaliWindow;
    private final Browser mBidaliBrowser;
    /**
     * Obtained with the same getInstance call that the main window uses for its own Bidali
     * property.
     */
    private final BidaliBridge mBidaliBridge = BidaliBridge.getInstance(EvreviaBridge.getInstance());
    private final EvreviaBridge mBridge = EvreviaBridge.getInstance();

    public static synchronized BidaliWindow getInstance() {
        if (mBidaliWindow == null) {
            mBidaliWindow = new BidaliWindow();
        }
        return mBidaliWindow;
    }

    public BidaliWindow() {
        setTitle("Bidali - Gift Cards");

        // Created with new Browser() rather than App.createBrowser(), unlike the main and OAuth
        // windows.
        mBidaliBrowser = new Browser();
        BrowserView bidaliBrowserView = new BrowserView(mBidaliBrowser);

        // Hiding keeps the frame and its browser alive for the singleton to show again; nothing in
        // this class disposes the browser.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        add(bidaliBrowserView, BorderLayout.CENTER);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Width is fixed at 500 px and height is 80% of the screen, e.g. 864 px on a screen 1080
        // px high.
        setSize(500, (int) (screenSize.height * 0.8));
        setLocationRelativeTo(null);
        // Wheel events on the frame go to mouseWheelMoved below.
        addMouseWheelListener(this);

        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        if (imageIconUrl != null) {
            ImageIcon img = new ImageIcon(imageIconUrl);
            setIconImage(img.getImage());
        }

        mBidaliBrowser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                JSValue window = mBidaliBrowser.executeJavaScriptAndReturnValue("window");
                window.asObject().setProperty("Bidali", mBidaliBridge);
            }
        });

        // Each click on the browser view sends "resetIdleTimer" with a true result, the same
        // callback a wheel scroll sends.
        bidaliBrowserView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                mBridge.executeCallback("resetIdleTimer", new AppResult<>(true));
            }
        });

        BrowserContext browserContext = mBidaliBrowser.getContext();
        ProtocolService protocolService = browserContext.getProtocolService();

        // Uses the same mapping as AppWindow's handler: paths on desktop-ui.example go under "ui",
        // the tag-manager host gets the bundled gtag.js, and a missing file gives a response with
        // no body.
        protocolService.setProtocolHandler("http", new ProtocolHandler() {
            //Serve the UI from the bundled resources
            @Override
            public URLResponse onRequest(URLRequest request) {
                try {
                    URLResponse response = new URLResponse();

                    URL fileURL = new URL(request.getURL());
                    String realFilename = "";
                    if (fileURL.getHost().equals("desktop-ui.example")) {
                        realFilename = "ui" + fileURL.getFile();

                    } else if (fileURL.getHost().equals("www.googletagmanager.com")) {
                        realFilename = "ui/static/gtag/gtag.js";
                    }

                    URL path = UiUtils.getUIResource(this, realFilename);
                    if (path != null) {
                        InputStream inputStream = path.openStream();
                        DataInputStream stream = new DataInputStream(inputStream);
                        byte[] data = new byte[stream.available()];
                        stream.readFully(data);
                        response.setData(data);

                        String mimeType = getMimeType(path.toString());
                        response.getHeaders().setHeader("Content-Type", mimeType);
                    }
                    return response;

                } catch (Exception e) {
                    // Failures are logged, and null is returned in place of a response.
                    CrashReporter.getInstance().logException(e);
                }
                return null;
            }
        });
        // Loads the gift-card page during construction, before the frame is first shown.
        mBidaliBrowser.loadURL("http://desktop-ui.example/static/bidali/bidali.html");
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        // Any wheel movement counts as user activity, the same as a click.
        mBridge.executeCallback("resetIdleTimer", new AppResult<>(true));
    }

    /**
     * Uses the same suffix table as AppWindow, with text/html for unknown extensions.
     */
    private static String getMimeType(String path) {
        if (path.endsWith(".html"))
            return "text/html";
        else if (path.endsWith(".css"))
            return "text/css";
        else if (path.endsWith(".js"))
            return "text/javascript";
        else if (path.endsWith(".svg"))
            return "image/svg+xml";
        else {
            return "text/html";

        }
    }

    public void showWindow() {
        // Reloads on every show, so a window that was hidden and reopened starts again from the
        // gift-card entry page.
        mBidaliBrowser.loadURL("http://desktop-ui.example/static/bidali/bidali.html");
        setVisible(true);
    }
}
