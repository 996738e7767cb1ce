package com.evrevia.desktop.windows;

import com.evrevia.app.AppResult;
import com.evrevia.app.DAppBrowser;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;

import java.util.List;

/**
 * The DApp browser: any https site, which sends request packets to {@code window.EvreviaDApp.postMessage(json)} and
 * gets the replies in {@code window.evreviaDAppReply(json)}, through the {@code window.ethereum} provider set on
 * each script context. The main window confirms its transactions on the
 * {@code confirmDAppTransaction} callback, then calls AppTransaction.broadcastTransaction(true, false) or
 * cancelDAppTransaction().
 */
public class DAppBrowserWindow extends AbstractDAppWindow {
    /**
     * The page's Ethereum provider, EIP-1193 in its smallest form: request({method, params}) posts a web3 packet and
     * its promise settles on the reply (a JSON-RPC response gives its result or error); on(name, listener) hears the
     * events DAppBrowser pushes (accountsChanged). A page loaded before it sees the event ethereum#initialized.
     */
    private static final String PROVIDER = String.join("\n",
            "(function () {",
            "  if (window.ethereum) return;",
            "  var pending = {}, listeners = {}, nextId = 1;",
            "  var fail = function (error) {",
            "    var e = new Error(error && error.message || String(error)); e.code = error && error.code; return e;",
            "  };",
            "  window.evreviaDAppReply = function (json) {",
            "    var reply = JSON.parse(json), result = reply.result;",
            "    if (reply.eventName) {",
            "      (listeners[reply.eventName] || []).forEach(function (listener) { listener(result); });",
            "      return;",
            "    }",
            "    var request = pending[reply.id];",
            "    if (!request) return;",
            "    delete pending[reply.id];",
            "    if (result && result.jsonrpc) {",
            "      if (result.error) request.reject(fail(result.error)); else request.resolve(result.result);",
            "    } else if (reply.resolve) request.resolve(result); else request.reject(fail(result));",
            "  };",
            "  window.ethereum = {",
            "    isEvrevia: true,",
            "    request: function (args) {",
            "      var id = nextId++;",
            "      return new Promise(function (resolve, reject) {",
            "        pending[id] = {resolve: resolve, reject: reject};",
            "        window.EvreviaDApp.postMessage(JSON.stringify({id: id, fn: 'web3', data: {jsonrpc: '2.0', id: id,",
            "          method: args.method, params: args.params || []}}));",
            "      });",
            "    },",
            "    on: function (name, listener) {",
            "      (listeners[name] = listeners[name] || []).push(listener);",
            "      return this;",
            "    },",
            "    removeListener: function (name, listener) {",
            "      listeners[name] = (listeners[name] || []).filter(function (l) { return l !== listener; });",
            "      return this;",
            "    }",
            "  };",
            "  window.dispatchEvent(new Event('ethereum#initialized'));",
            "})();");
    /**
     * Created on the first getInstance. It lives for the rest of the app, since closing only hides
     * it.
     */
    private static DAppBrowserWindow mDAppBrowserWindow;
    /**
     * Read and written only on the executor thread, by route and by the task of chooseWeb3Account.
     */
    private WalletAccount mWeb3Account;
    /**
     * Set on the caller's thread and read on the executor, so it is volatile.
     */
    private volatile String mChosenAccountId;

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
        mBrowser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                // The provider skips a window that already has ethereum. It reaches the page
                // object only when request is called, so it does not matter which listener runs
                // first.
                mBrowser.executeJavaScriptAndReturnValue(PROVIDER);
            }
        });
    }

    /** Opens what the user typed (an address, or words to search for) and shows the window. */
    public void openUrl(String userInput) {
        mBrowser.loadURL(mDAppBrowser.getUrlFromUserInput(userInput));
        setVisible(true);
    }

    @Override
    protected void route(DAppBrowser.Request req) {
        if (req.isWeb3Request()) {
            // Each web3 call first brings the answering account in line with the user's choice and
            // the wallet's accounts.
            updateWeb3Account(req.url);
        }
        super.route(req);
    }

    /** The user chose the Ethereum account DApps see: an allowed page hears accountsChanged. */
    public void chooseWeb3Account(String accountId) {
        // Set before the task is queued, so the task sees the new choice.
        mChosenAccountId = accountId;
        mExecutor.execute(() -> {
            try {
                String url = mBrowser.getURL();
                // With no page loaded, the choice takes effect at the next web3 request.
                if (url != null) {
                    updateWeb3Account(url);
                }
            } catch (RuntimeException e) {
                CrashReporter.getInstance().logException(e);
            }
        });
    }

    // DAppBrowser answers web3 calls for one account of the active wallet: the chosen Ethereum account, else its first
    private void updateWeb3Account(String url) {
        List<WalletAccount> accounts = WalletApplication.factory().getWalletAccounts(EthereumMain.get());
        WalletAccount account = accounts.stream().filter(a -> a.getId().equals(mChosenAccountId)).findFirst()
                .orElse(accounts.isEmpty() ? null : accounts.get(0));
        // Compared by reference, so only a different account object leads to an update.
        if (account != null && account != mWeb3Account) {
            // The first account is set without an accountsChanged event. Only later switches count
            // as a change.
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
                // A sent transaction is answered through DAppBrowser. An approved FIO request gets
                // the bare hash.
                if (mDAppBrowser.getUserInteraction(req) == DAppBrowser.RequestUserInteraction.SEND_TRANSACTION) {
                    mDAppBrowser.handleSendTransactionRequest(this, txHash, req);
                } else {
                    req.resolve(this, txHash);
                }
            });
        }
    }
}
