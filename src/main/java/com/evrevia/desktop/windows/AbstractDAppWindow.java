/*
 * The constructor builds the browser view and, on every new script context, puts a PagePort on the
 * page's window. onMessage parses each packet and queues route on the executor. route either
 * replies directly, hands the request to a Swing dialog whose answer is queued back through run,
 * or claims the single pending-transaction slot and passes the transaction to the main window.
 * Subclasses supply the plain request handler and the preparation step, and they release the slot
 * when the main window confirms.
 */
package com.evrevia.desktop.windows;

import com.evrevia.app.AppException;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.DAppBrowser;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.CoinEntity;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.App;
import com.evrevia.desktop.bridge.AppTransactionBridge;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.dialogs.AuthorizeDialogSDK;
import com.evrevia.desktop.utils.UiUtils;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.JSValue;
import com.teamdev.jxbrowser.chromium.events.ScriptContextAdapter;
import com.teamdev.jxbrowser.chromium.events.ScriptContextEvent;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * A browser window whose page talks to the wallet through DAppBrowser. On each script context the window sets one
 * Java object on the page's window (its {@code pageObjectName}); the page calls its {@code postMessage(json)} with a
 * request packet {@code {id, fn, data}} ({@code fn} "web3" for an Ethereum JSON-RPC call, else an SDK function) and
 * gets each reply {@code {id, resolve, result, eventName?}} as a JSON string in the page function
 * {@code window.<replyFunction>(json)}. Requests run one at a time on the window's executor; what the user must
 * approve goes to a Swing dialog, and transactions to the main window, which gets the prepared AppResult in
 * {@code evreviaCallback} under {@code confirmCallback} (the transaction itself: AppTransaction.getTransaction()).
 */
public abstract class AbstractDAppWindow extends JFrame implements DAppBrowser.DAppBridge {
    protected final Browser mBrowser;
    protected final DAppBrowser mDAppBrowser = DAppBrowser.getInstance();
    protected final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final String mReplyFunction;
    private final String mConfirmCallback;
    /**
     * This holds at most one request from confirmInMainWindow until it is confirmed or cancelled.
     * compareAndSet and getAndSet ensure the request is taken only once, even if a confirm and a
     * cancel race.
     */
    private final AtomicReference<DAppBrowser.Request> mPendingTransaction = new AtomicReference<>();

    /** The object the page sees: only postMessage, so that the page cannot reach the window. */
    public static final class PagePort {
        private final AbstractDAppWindow mWindow;

        PagePort(AbstractDAppWindow window) {
            mWindow = window;
        }

        public void postMessage(String json) {
            mWindow.onMessage(json);
        }
    }

    protected AbstractDAppWindow(String title, String pageObjectName, String replyFunction, String confirmCallback) {
        mReplyFunction = replyFunction;
        mConfirmCallback = confirmCallback;
        mBrowser = App.createBrowser();
        BrowserView browserView = new BrowserView(mBrowser);
        setTitle(title);
        // Hiding the window instead of disposing it keeps the browser, the executor and the
        // script-context listener alive for the next time it is shown.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        add(browserView, BorderLayout.CENTER);

        URL imageIconUrl = UiUtils.getUIResource(this, "ui/static/images/logo.png");
        // If the logo resource is missing, the window simply keeps the default icon.
        if (imageIconUrl != null) {
            ImageIcon img = new ImageIcon(imageIconUrl);
            setIconImage(img.getImage());
        }

        PagePort pagePort = new PagePort(this);
        // Each page load creates a fresh window object, so the port must be set again on every
        // script context. Without this, a page reached by navigation would have no postMessage.
        mBrowser.addScriptContextListener(new ScriptContextAdapter() {
            @Override
            public void onScriptContextCreated(ScriptContextEvent event) {
                JSValue window = mBrowser.executeJavaScriptAndReturnValue("window");
                window.asObject().setProperty(pageObjectName, pagePort);
            }
        });
    }

    /** Answers a NONE request: DAppBrowser.handleRequest or handleSDKRequest. */
    protected abstract void handleRequest(DAppBrowser.Request req);

    /** prepareDAppTransaction or prepareServiceTransaction of the transaction set on the bridge. */
    protected abstract AppResult<?> prepareTransaction(AppTransactionBridge transactionBridge);

    // On the page's thread (the JavaFX thread in the stand-in): read the page's URL here, work on the executor.
    private void onMessage(String json) {
        // The request is tied to the URL current when the packet arrives, not to the URL current
        // when the executor later runs it.
        AppResult<DAppBrowser.Request> parsed = DAppBrowser.Request.fromJSON(mBrowser.getURL(), json);
        // A packet that cannot be parsed is logged and gets no reply.
        if (!parsed.isSuccess()) {
            CrashReporter.getInstance().logException(parsed.getException());
            return;
        }
        DAppBrowser.Request req = parsed.getResult();
        run(req, () -> route(req));
    }

    protected void route(DAppBrowser.Request req) {
        // Every case either replies on the executor or defers to a dialog or to the main window.
        // The default case covers NONE and any other interaction, which go to the subclass
        // handler.
        switch (mDAppBrowser.getUserInteraction(req)) {
            case AUTHORIZE_WEB3:
            case AUTHORIZE_SDK:
                askToAuthorizeHost(req);
                break;
            case SIGN:
                String message = mDAppBrowser.getMessageToSign(req).toString();
                askPassword(req, "Enter your password to sign for " + hostOf(req.url) + ": " + message,
                        decrypter -> mDAppBrowser.handleWeb3SignRequest(this, decrypter, req));
                break;
            case ADD_ADDRESSES_ON_FIO:
                askPasswordForFio(req, mDAppBrowser.getFioAddressFromRequest(req), false,
                        decrypter -> mDAppBrowser.handleAddAddressesOnFio(this, decrypter, req));
                break;
            case GET_FIO_REQUESTS:
                askPasswordForFio(req, mDAppBrowser.getFioPubKeyFromRequest(req), true,
                        decrypter -> mDAppBrowser.handleGetFioRequests(this, decrypter, req));
                break;
            case REJECT_FIO_REQUEST:
                askPasswordForFio(req, req.data.optString("payerFioAddress"), false,
                        decrypter -> mDAppBrowser.handleRejectFioRequest(this, decrypter, req));
                break;
            case REQUEST_FUNDS:
                askPasswordForFio(req, req.data.optString("payeeFioAddress"), false,
                        decrypter -> mDAppBrowser.handleRequestFunds(this, decrypter, req));
                break;
            case GET_COIN_ACCOUNTS_FOR_FIO_REQUEST:
                mDAppBrowser.getCoinAccountsForFioRequest(this, req);
                break;
            case SEND_TRANSACTION:
                // A send and a FIO approval both end in the main window. The page's reply arrives
                // later, through a subclass confirm or through cancelTransaction.
                confirmInMainWindow(req, mDAppBrowser.getAppTransaction(req));
                break;
            case APPROVE_FIO_REQUEST:
                confirmInMainWindow(req, mDAppBrowser.getAppTransactionFromFioRequest(req));
                break;
            case ADD_COIN:
                AppResult<CoinEntity> added = mDAppBrowser.addCoin(req);
                if (added.isSuccess()) {
                    // On success the page receives the id of the coin that was added.
                    req.resolve(this, added.getResult().getId());
                } else {
                    reject(req, added);
                }
                break;
            case VIEW_SETTINGS:
                // the window keeps its own look: nothing to apply
                req.resolve(this, true);
                break;
            default:
                handleRequest(req);
        }
    }

    @Override
    public void sendDataToWebView(JSONObject data) {
        try {
            // The reply function is looked up on every call, so a reloaded page's new definition
            // is used. If the page has not defined it, the reply is dropped without an error.
            JSValue window = mBrowser.executeJavaScriptAndReturnValue("window");
            JSValue reply = window.asObject().getProperty(mReplyFunction);
            if (reply != null && reply.isFunction()) {
                // get() blocks the executor until the page's function returns, which keeps replies
                // in the order they were sent. Failures are only logged, so a failed reply does
                // not reject the request again.
                reply.asFunction().invokeAsync(window.asObject(), data.toString()).get();
            }
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /** The user rejected the transaction in the main window. */
    public void cancelTransaction() {
        // Taking the request clears the slot, so a later confirm finds null and does nothing.
        DAppBrowser.Request req = takePendingTransaction();
        if (req != null) {
            run(req, () -> rejectByUser(req));
        }
    }

    protected DAppBrowser.Request takePendingTransaction() {
        return mPendingTransaction.getAndSet(null);
    }

    /** Runs the work on the executor; a failure rejects the request. */
    protected void run(DAppBrowser.Request req, Runnable work) {
        mExecutor.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                // Only Exceptions are caught here. The page receives their message, or the string
                // "null" when there is none, under ERR_GENERIC.
                req.reject(this, "ERR_GENERIC", String.valueOf(e.getMessage()));
            }
        });
    }

    private void askToAuthorizeHost(DAppBrowser.Request req) {
        String question = req.isWeb3Request()
                ? hostOf(req.url) + " asks to connect to your wallet and see your Ethereum address. Allow it?"
                : hostOf(req.url) + " asks to use your wallet's services. Allow it?";
        // The dialog runs on the Swing thread and its answer is queued back through run, so the
        // executor is not held while the user decides.
        SwingUtilities.invokeLater(() -> {
            int answer = JOptionPane.showConfirmDialog(this, question, "Authorize " + hostOf(req.url),
                    JOptionPane.YES_NO_OPTION);
            run(req, () -> {
                // Closing the dialog or answering No both count as a refusal, because only
                // YES_OPTION passes.
                if (answer != JOptionPane.YES_OPTION) {
                    req.rejectUnauthorizedResponse(this);
                    return;
                }
                if (req.isWeb3Request()) {
                    mDAppBrowser.authorizeWeb3Host(req.url);
                } else {
                    mDAppBrowser.authorizeSdkHost(req.url);
                }
                // Once the host is authorized, the original request is answered through the
                // subclass handler without asking the user again.
                handleRequest(req);
            });
        });
    }

    /** Asks for the active wallet's password (AuthorizeDialogSDK); the work gets the decrypter and destroys it. */
    private void askPassword(DAppBrowser.Request req, String description, Consumer<DECrypterElement> work) {
        // The wallet is read when the request is routed, and its id is fixed for the dialog built
        // later.
        Wallet wallet = WalletApplication.factory().getWallet();
        if (wallet == null) {
            req.reject(this, "ERR_NO_ACCOUNT", "No wallet is open");
            return;
        }
        AuthorizeDialogSDK.AuthorizeCallback callback = new AuthorizeDialogSDK.AuthorizeCallback() {
            @Override
            public void onAuthorized(DECrypterElement decrypter) {
                // The callback may fire on any thread, so run moves the work onto the executor and
                // rejects the request if the work throws.
                run(req, () -> work.accept(decrypter));
            }

            @Override
            public void onCancel() {
                run(req, () -> rejectByUser(req));
            }
        };
        SwingUtilities.invokeLater(() -> {
            AuthorizeDialogSDK dialog = new AuthorizeDialogSDK(wallet.getId(), callback);
            dialog.setDescriptiveText(description);
        });
    }

    /** As askPassword, and first gives the FIO SDK the keys of the wallet's FIO account that the identifier names. */
    private void askPasswordForFio(DAppBrowser.Request req, String fioIdentifier, boolean isPublicKey,
                                   Consumer<DECrypterElement> work) {
        askPassword(req, "Enter your password to authorize the FIO request of " + hostOf(req.url), decrypter -> {
            WalletApplication walletApplication = WalletApplication.factory();
            // The FIO keys must be on the SDK before the work runs. On failure the work never
            // receives the decrypter, so it is destroyed here.
            if (walletApplication.setFioWalletKeysOnSdk(fioIdentifier, decrypter, isPublicKey).isSuccess()) {
                work.accept(decrypter);
            } else {
                decrypter.destroy();
                req.reject(this, "ERR_NO_ACCOUNT", "No FIO account of this wallet for " + fioIdentifier);
            }
        });
    }

    /** Sets the transaction on the bridge, prepares it and has the user confirm it in the main window. */
    private void confirmInMainWindow(DAppBrowser.Request req, AppResult<AppTransaction> transaction) {
        // A failed transaction lookup is rejected before the slot is claimed, so it never blocks
        // later transactions.
        if (!transaction.isSuccess()) {
            reject(req, transaction);
            return;
        }
        // A second transaction that arrives while one is waiting is rejected without touching the
        // bridge.
        if (!mPendingTransaction.compareAndSet(null, req)) {
            req.reject(this, "ERR_PENDING_TRANSACTION", "Another transaction is waiting for confirmation");
            return;
        }
        EvreviaBridge evreviaBridge = EvreviaBridge.getInstance();
        AppTransactionBridge transactionBridge = AppTransactionBridge.getInstance(evreviaBridge);
        transactionBridge.setAppTransaction(transaction.getResult());
        AppResult<?> prepared = prepareTransaction(transactionBridge);
        if (!prepared.isSuccess()) {
            // If preparation fails, the slot is freed before the rejection so that the next
            // transaction can proceed.
            takePendingTransaction();
            reject(req, prepared);
            return;
        }
        evreviaBridge.executeCallback(mConfirmCallback, prepared);
        SwingUtilities.invokeLater(() -> {
            AppWindow appWindow = AppWindow.getInstance();
            // Clearing only the ICONIFIED bit restores a minimized window and keeps any other
            // state: MAXIMIZED_BOTH | ICONIFIED becomes MAXIMIZED_BOTH.
            appWindow.setExtendedState(appWindow.getExtendedState() & ~Frame.ICONIFIED);
            appWindow.toFront();
        });
    }

    protected void reject(DAppBrowser.Request req, AppResult<?> result) {
        // The result's AppException is passed on when there is one; otherwise the page gets a
        // generic error.
        AppException error = result.getAppException();
        if (error != null) {
            req.reject(this, error);
        } else {
            req.reject(this, "ERR_GENERIC", "The request failed");
        }
    }

    private void rejectByUser(DAppBrowser.Request req) {
        if (req.isWeb3Request()) {
            // Web3 pages get a JSON-RPC error with code 4001, the EIP-1193 code for a request the
            // user rejected. SDK pages get a string error code instead.
            req.reject(this, DAppBrowser.createEthRPCError(4001, "User rejected the request"));
        } else {
            req.reject(this, "ERR_USER_REJECTED", "User rejected the request");
        }
    }

    private static String hostOf(String url) {
        try {
            // A URL that cannot be parsed is logged and shown as is in the prompts, or as "null"
            // when it is null.
            return new URL(url).getHost();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return String.valueOf(url);
        }
    }
}
