package com.evrevia.desktop.windows;

import com.evrevia.app.AppResult;
import com.evrevia.app.DAppBrowser;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.desktop.bridge.AppTransactionBridge;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * The services site (an SDK host of DAppBrowser), which sends request packets to
 * {@code window.EvreviaServices.postMessage(json)} and gets the replies in {@code window.evreviaServicesReply(json)}.
 * The main window confirms its transactions on the {@code confirmServiceTransaction} callback, then calls
 * AppTransaction.broadcastTransaction(false, true) or cancelServiceTransaction().
 */
public class ServicesBrowserWindow extends AbstractDAppWindow {
    private static ServicesBrowserWindow mServicesBrowserWindow;

    public static synchronized ServicesBrowserWindow getInstance() {
        if (mServicesBrowserWindow == null) {
            mServicesBrowserWindow = new ServicesBrowserWindow();
        }
        return mServicesBrowserWindow;
    }

    private ServicesBrowserWindow() {
        super("Services", "EvreviaServices", "evreviaServicesReply", "confirmServiceTransaction");
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // A narrow window at 80% of the screen height: a 1080-pixel screen gives 500 by 864.
        setSize(500, (int) (screenSize.height * 0.8));
        setLocationRelativeTo(null);
    }

    /** Loads the services site and shows the window. */
    public void showWindow() {
        // Loads the site again on every show, so the page starts afresh.
        mBrowser.loadURL(DAppBrowser.getServicesUrl());
        setVisible(true);
    }

    @Override
    protected void handleRequest(DAppBrowser.Request req) {
        mDAppBrowser.handleSDKRequest(this, req);
    }

    @Override
    protected AppResult<?> prepareTransaction(AppTransactionBridge transactionBridge) {
        return transactionBridge.prepareServiceTransaction();
    }

    /** The main window broadcast the pending transaction: the page gets its hash, or the error. */
    public void confirmTransaction(AppResult<?> result) {
        // Null when nothing waits or cancel already took it. The result is then dropped.
        DAppBrowser.Request req = takePendingTransaction();
        if (req != null) {
            run(req, () -> {
                // Anything other than a successful CryptoTransaction rejects, with the result's
                // AppException when there is one.
                if (result.isSuccess() && result.getResult() instanceof CryptoTransaction) {
                    req.resolve(this, ((CryptoTransaction) result.getResult()).getHashAsString());
                } else {
                    reject(req, result);
                }
            });
        }
    }
}
