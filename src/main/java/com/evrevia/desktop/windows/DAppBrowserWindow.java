package com.evrevia.desktop.windows;

import com.evrevia.app.AppResult;
import com.evrevia.app.DAppBrowser;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.desktop.bridge.AppTransactionBridge;

import java.util.List;

/**
 * The DApp browser: any https site, which sends request packets to {@code window.EvreviaDApp.postMessage(json)} and
 * gets the replies in {@code window.evreviaDAppReply(json)}. The main window confirms its transactions on the
 * {@code confirmDAppTransaction} callback, then calls AppTransaction.broadcastTransaction(true, false) or
 * cancelDAppTransaction().
 */
public class DAppBrowserWindow extends AbstractDAppWindow {
    private static DAppBrowserWindow mDAppBrowserWindow;
    private WalletAccount mWeb3Account;

    public static synchronized DAppBrowserWindow getInstance() {
        if (mDAppBrowserWindow == null) {
            mDAppBrowserWindow = new DAppBrowserWindow();
        }
        return mDAppBrowserWindow;
    }

    private DAppBrowserWindow() {
        super("DApp Browser", "EvreviaDApp", "evreviaDAppReply", "confirmDAppTransaction");
        setSize(1024, 768);
        setLocationRelativeTo(null);
    }

    /** Opens what the user typed (an address, or words to search for) and shows the window. */
    public void openUrl(String userInput) {
        mBrowser.loadURL(mDAppBrowser.getUrlFromUserInput(userInput));
        setVisible(true);
    }

    @Override
    protected void route(DAppBrowser.Request req) {
        if (req.isWeb3Request()) {
            updateWeb3Account(req.url);
        }
        super.route(req);
    }

    // DAppBrowser answers web3 calls for one account: the active wallet's first Ethereum account
    private void updateWeb3Account(String url) {
        List<WalletAccount> accounts = WalletApplication.factory().getWalletAccounts(EthereumMain.get());
        WalletAccount account = accounts.isEmpty() ? null : accounts.get(0);
        if (account != null && account != mWeb3Account) {
            boolean didAccountsChange = mWeb3Account != null;
            mWeb3Account = account;
            mDAppBrowser.setWeb3Account(this, url, account, didAccountsChange);
        }
    }

    @Override
    protected void handleRequest(DAppBrowser.Request req) {
        mDAppBrowser.handleRequest(this, req);
    }

    @Override
    protected AppResult<?> prepareTransaction(AppTransactionBridge transactionBridge) {
        return transactionBridge.prepareDAppTransaction();
    }

    /** The main window broadcast the pending transaction. */
    public void confirmTransaction(String txHash) {
        DAppBrowser.Request req = takePendingTransaction();
        if (req != null) {
            run(req, () -> {
                if (mDAppBrowser.getUserInteraction(req) == DAppBrowser.RequestUserInteraction.SEND_TRANSACTION) {
                    mDAppBrowser.handleSendTransactionRequest(this, txHash, req);
                } else {
                    req.resolve(this, txHash);
                }
            });
        }
    }
}
