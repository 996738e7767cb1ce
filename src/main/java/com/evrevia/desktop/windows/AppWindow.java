/*
 * Builds the main wallet frame, a lazily created singleton that hosts an embedded Chromium browser
 * showing the wallet's web UI. The constructor restores the saved size or maximized state from the
 * "desktop" config namespace. It registers the Java bridge objects on the page's window object
 * whenever a script context is created. It then either points the browser at a local dev server or
 * answers http requests from local or bundled UI files. Closing saves the window state, terminates
 * the wallet application and disposes the browser, and each activation starts connections.
 */
package com.evrevia.desktop.windows;

import com.evrevia.app.AppConfig;
import com.evrevia.app.AppConfigNamespace;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.util.Trace;
import com.evrevia.desktop.App;
import com.evrevia.desktop.bridge.AppBridge;
import com.evrevia.desktop.bridge.AppExchangeBridge;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.evrevia.desktop.bridge.BidaliBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletAccountBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;
import com.evrevia.desktop.utils.UiUtils;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserContext;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class AppWindow extends JFrame {
    /**
     * Set only by getInstance; calling the public constructor directly makes a separate frame that
     * is not stored here.
     */
    private static AppWindow mAppWindow;
    private Browser mBrowser;
    /**
     * CONFIG_NAMESPACE_DESKTOP is a compile-time constant and is inlined, so it already reads
     * "desktop" even though it is declared after this initializer.
     */
    private AppConfigNamespace mConfig = AppConfig.getInstance().getNamespace(CONFIG_NAMESPACE_DESKTOP);
    private static final String CONFIG_NAMESPACE_DESKTOP = "desktop";
    private static final String SETTING_WINDOW_WIDTH = "window-width";
    private static final String SETTING_WINDOW_HEIGHT = "window-height";
    private static final String SETTING_MAXIMIZED = "window-maximized";

    /**
     * Synchronized so that concurrent first calls build only one frame and one browser.
     */
    public static synchronized AppWindow getInstance() {
        if (mAppWindow == null) {
            mAppWindow = new AppWindow();
        }
        return mAppWindow;
    }

    @SuppressWarnings("deprecation")
    public AppWindow() {
        if (App.DEBUG) {
            Trace.v("Remote Debugging in port 9222");
            // Set before the browser below is created; the same port is read back later through
            // getRemoteDebuggingURL for the debug frame.
            BrowserPreferences.setChromiumSwitches("--remote-debugging-port=9222");
        }
        mBrowser = App.createBrowser();
        BrowserView browserView = new BrowserView(mBrowser);
        setTitle("Desktop Wallet");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        add(browserView, BorderLayout.CENTER);
        setMinimumSize(new Dimension(1024, 700));
        // Centres the frame for now; the saved size below may resize it and centre it again.
        setLocationRelativeTo(null);

        // When the logo cannot be found, getUIResource returns null and the frame keeps its
        // default icon.
        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        if (imageIconUrl != null) {
            ImageIcon img = new ImageIcon(imageIconUrl);
            setIconImage(img.getImage());
        }

        // On Windows only, a resize below the minimum is pushed back up, e.g. a drag to 900x650 is
        // reset to 1024x700.
        if (GenericUtils.isWindows()) {
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent componentEvent) {
                    Dimension d = getSize();
                    Dimension minD = getMinimumSize();
                    //Keep the frame from being resized below its minimum size.
                    if (d.width < minD.width) d.width = minD.width;
                    if (d.height < minD.height) d.height = minD.height;
                    setSize(d);
                }
            });
        }

        // Restores the saved size only if the last session was not maximized and a width was
        // stored; otherwise, including a first run with nothing saved, the frame starts maximized.
        if (!mConfig.getBoolean(SETTING_MAXIMIZED, false) && mConfig.exists(SETTING_WINDOW_WIDTH)) {
            try {
                int configWidth = mConfig.getInt(SETTING_WINDOW_WIDTH);
                int configHeight = mConfig.getInt(SETTING_WINDOW_HEIGHT);
                // Skips the resize when the saved size equals the current one, keeping the
                // placement made above.
                if (!(configHeight == getHeight() && configWidth == getWidth())) {
                    setSize(configWidth, configHeight);
                    setLocationRelativeTo(null);
                }

            } catch (Exception e) {
                // Any failure while reading or applying the saved size is printed, and the frame
                // keeps its current size.
                System.out.println(e);
                e.printStackTrace();
            }
        } else {
            // OR-ing with MAXIMIZED_BOTH keeps any other state bits that are already set.
            setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
        }
        addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {
                Trace.v("windowOpened:" + e.getNewState());
            }

            @Override
            public void windowClosing(WindowEvent e) {
                Trace.v("windowClosing:" + e.getNewState());
                Dimension size = getSize();
                // The maximized flag is true when either maximized bit is set, because
                // MAXIMIZED_BOTH combines the horizontal and vertical bits.
                mConfig.putInt(SETTING_WINDOW_WIDTH, (int) size.getWidth())
                        .putInt(SETTING_WINDOW_HEIGHT, (int) size.getHeight())
                        .putBoolean(SETTING_MAXIMIZED, (getExtendedState() & JFrame.MAXIMIZED_BOTH) > 0);

                // Listeners run before JFrame applies EXIT_ON_CLOSE, so termination and browser
                // disposal finish before the process exits.
                WalletApplication.factory().terminate();

                mBrowser.dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                Trace.v("windowClosed:" + e.getNewState());
            }

            @Override
            public void windowIconified(WindowEvent e) {
                Trace.v("windowIconified:" + e.getNewState());
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                Trace.v("windowDeiconified:" + e.getNewState());
            }

            @Override
            public void windowActivated(WindowEvent e) {
                Trace.v("windowActivated:" + e.getNewState());
                // Runs on every activation, not just the first, so startConnections is called each
                // time the frame regains focus.
                WalletApplication.factory().startConnections();
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                Trace.v("windowDeactivated:" + e.getNewState());
            }
        });

        // Gives this browser to the shared EvreviaBridge, the same instance that is passed to
        // every bridge registered below.
        EvreviaBridge.getInstance().setBrowser(mBrowser);
        mBrowser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                // A new script context appears on each page load or reload, so the six bridge
                // objects are attached again to each fresh window object.
                JSValue window = mBrowser.executeJavaScriptAndReturnValue("window");
                window.asObject().setProperty("App", AppBridge.getInstance(EvreviaBridge.getInstance()));
                window.asObject().setProperty("WalletApplication", WalletApplicationBridge.getInstance(EvreviaBridge.getInstance()));
                window.asObject().setProperty("WalletAccount", WalletAccountBridge.getInstance(EvreviaBridge.getInstance()));
                window.asObject().setProperty("AppTransaction", AppTransactionBridge.getInstance(EvreviaBridge.getInstance()));
                window.asObject().setProperty("AppExchange", AppExchangeBridge.getInstance(EvreviaBridge.getInstance()));
                window.asObject().setProperty("Bidali", BidaliBridge.getInstance(EvreviaBridge.getInstance()));
            }
        });

        // Loads the dev server only when all three flags are set; in every other case the UI is
        // served through the protocol handler.
        if (App.DEBUG && AppConfig.DEVELOP && App.LOCAL_UI) {
            //don't load from native app and set hot-load url.
            mBrowser.loadURL("http://localhost:8080");


        } else {
            BrowserContext browserContext = mBrowser.getContext();
            ProtocolService protocolService = browserContext.getProtocolService();

            // Takes over http requests for this browser's context and maps each URL to a local UI
            // file.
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
                            // Requests to the tag-manager host get the local copy of the script.
                            realFilename = "ui/static/gtag/gtag.js";
                        }

                        // If path is null, the response goes back with no data and no Content-Type
                        // header.
                        URL path = UiUtils.getUIResource(this, realFilename);
                        if (path != null) {
                            InputStream inputStream = path.openStream();
                            DataInputStream stream = new DataInputStream(inputStream);
                            byte[] data = new byte[stream.available()];
                            stream.readFully(data);
                            response.setData(data);

                            // The content type comes from the resolved URL's extension, so
                            // anything other than .html, .css, .js or .svg (a .png, for example)
                            // is labelled text/html.
                            String mimeType = getMimeType(path.toString());
                            response.getHeaders().setHeader("Content-Type", mimeType);
                        }

                        return response;
                    } catch (Exception e) {
                        // A malformed URL or a read error is logged, and null is returned instead
                        // of a response.
                        CrashReporter.getInstance().logException(e);
                    }
                    return null;
                }
            });
            // The entry page goes through the handler above and maps to ui/index.html.
            mBrowser.loadURL("http://desktop-ui.example/index.html");
        }

        if (App.DEBUG) {
            // Reads the URL opened by the remote-debugging switch and shows it in a second 700x500
            // frame; closing that frame also exits the application.
            String remoteDebuggingURL = mBrowser.getRemoteDebuggingURL();

            Browser browserDebug = new Browser();
            BrowserView browserViewDebug = new BrowserView(browserDebug);
            JFrame frame2 = new JFrame();
            frame2.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame2.add(browserViewDebug, BorderLayout.CENTER);
            frame2.setSize(700, 500);
            frame2.setLocationRelativeTo(null);
            frame2.setVisible(true);
            Trace.v("remoteDebuggingURL: " + remoteDebuggingURL);
            browserDebug.loadURL(remoteDebuggingURL);
        }
    }

    /**
     * Compares suffixes only and is case-sensitive, with text/html as the fallback: "logo.PNG" and
     * "font.woff" both get text/html.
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

    /**
     * Only makes the frame visible; all setup already happened in the constructor.
     */
    public void showWindow() {
        setVisible(true);
    }

    private File getWalletFile() {
        return new File(System.getProperty("user.dir"));
    }


}
