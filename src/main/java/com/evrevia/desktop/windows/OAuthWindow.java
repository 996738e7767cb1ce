/*
 * Opens a browser frame on an exchange's OAuth login page and watches outgoing requests for the
 * redirect to the callback URL. When that redirect carries a code parameter, the code and the
 * current exchange id are posted as an AppExchangeAuth on the default EventBus, and the frame
 * disposes itself. setExchange stores the id and loads the exchange's OAuth URL; the constructor
 * calls it last, once the network delegate is in place.
 */
package com.evrevia.desktop.windows;

import com.evrevia.app.AppExchange;
import com.evrevia.desktop.App;
import com.evrevia.desktop.events.AppExchangeAuth;
import com.evrevia.desktop.utils.UiUtils;
import com.teamdev.jxbrowser.chromium.BeforeSendHeadersParams;
import com.teamdev.jxbrowser.chromium.BeforeURLRequestParams;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;
import com.teamdev.jxbrowser.chromium.swing.DefaultNetworkDelegate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.greenrobot.eventbus.EventBus;

public class OAuthWindow extends JFrame {
    private Browser mBrowser;
    private String mExchangeId;

    public OAuthWindow(String exchangeId) {
        mBrowser = App.createBrowser();
        BrowserView browserView = new BrowserView(mBrowser);
        setTitle("ShapeShift OAuth");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        add(browserView, BorderLayout.CENTER);
        setSize(900, 750);
        setMinimumSize(new Dimension(800, 700));
        setLocationRelativeTo(null);
        // This later call replaces the EXIT_ON_CLOSE set above, so closing disposes only this
        // window and the application keeps running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        if (imageIconUrl != null) {
            ImageIcon img = new ImageIcon(imageIconUrl);
            setIconImage(img.getImage());
        }

        addWindowListener(new WindowListener() {
            @Override
            public void windowOpened(WindowEvent e) {

            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Frees the browser when the user closes the frame.
                mBrowser.dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {

            }

            @Override
            public void windowIconified(WindowEvent e) {

            }

            @Override
            public void windowDeiconified(WindowEvent e) {

            }

            @Override
            public void windowActivated(WindowEvent e) {

            }

            @Override
            public void windowDeactivated(WindowEvent e) {

            }
        });

        mBrowser.getContext().getNetworkService().setNetworkDelegate(new DefaultNetworkDelegate() {

            @Override
            public void onBeforeSendHeaders(BeforeSendHeadersParams params) {

            }

            //Catch the OAuth redirect and pass the returned code on
            @Override
            public void onBeforeURLRequest(BeforeURLRequestParams params) {
                // Only requests that start with the redirect URI passed to getOAuthUrl in
                // setExchange are inspected.
                if (params.getURL().startsWith("https://www.wallet-vendor.example/shapeshift/auth")) {
                    String requestUrl = params.getURL();
                    String codeArg = "code=";
                    // Looks for code= as the first query parameter and then as a later one;
                    // ".../auth?state=x&code=abc#top" finds "&code=" and yields "abc".
                    int codeIndex = requestUrl.indexOf("?" + codeArg);
                    if (codeIndex < 0) {
                        codeIndex = requestUrl.indexOf("&" + codeArg);
                    }
                    if (codeIndex >= 0) {
                        // Skips the one-character separator and "code=", then cuts at the next &
                        // or #.
                        String code = requestUrl.substring(codeIndex + 1 + codeArg.length()).split("[&#]")[0];
                        // Uses mExchangeId as it stands when the redirect arrives, so a later
                        // setExchange call changes which exchange the code is tagged with.
                        EventBus.getDefault().post(new AppExchangeAuth(mExchangeId, code));
                        OAuthWindow.this.dispose();
                    }
                }
            }
        });

        // Called last so that the network delegate is installed before the first request is sent.
        setExchange(exchangeId);
    }

    public void showWindow() {
        setVisible(true);
    }

    public void setExchange(String exchangeId) {
        mExchangeId = exchangeId;
        // Also reloads the browser, so calling this on an open window restarts the login for the
        // new exchange.
        mBrowser.loadURL(AppExchange.getInstance().getOAuthUrl(exchangeId, "https://www.wallet-vendor.example/shapeshift/auth"));
    }
}
