/*
 * Keeps one in-progress AppTransaction for the desktop bridge and turns string input from the UI
 * into coin values, addresses and integers before passing them to it. A transaction must first be
 * installed by createAppTransactionWithCoinType, createAppTransactionFromExchanger or
 * setAppTransaction, because every other method uses mAppTransaction directly. Slow steps
 * (preparing, broadcasting, fee estimation and the low-fee check) run on a single-thread executor,
 * so they run in the order they were submitted. They report back through mBridge.executeCallback
 * under a named key, not through a return value. Simple setters and check run on the caller's
 * thread.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.app.AppMemoryVault;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FeePolicy;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.exceptions.DestinationTagException;
import com.evrevia.core.exceptions.InvoiceIdException;
import com.evrevia.core.exceptions.MessageException;
import com.evrevia.core.exceptions.PaymentIdException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.desktop.App;
import com.evrevia.desktop.windows.DAppBrowserWindow;
import com.evrevia.desktop.windows.ServicesBrowserWindow;

import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppTransactionBridge {
    private static final Logger log = LoggerFactory.getLogger(WalletApplicationBridge.class);
    /**
     * Created by the first getInstance call and shared after that.
     */
    private static AppTransactionBridge mInstance;

    private final EvreviaBridge mBridge;
    private WalletApplication mWApp;
    /**
     * The one transaction that all setters change; the create methods and setAppTransaction
     * replace it as a whole.
     */
    private AppTransaction mAppTransaction;

    /**
     * A single worker thread, so queued tasks run one after another, never at the same time.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Once an instance exists, the bridge passed on later calls is ignored.
     */
    public static AppTransactionBridge getInstance(EvreviaBridge bridge) {
        if (mInstance == null) {
            mInstance = new AppTransactionBridge(bridge);
        }

        return mInstance;
    }

    public AppTransactionBridge(EvreviaBridge bridge) {
        mWApp = com.evrevia.app.WalletApplication.factory();
        mBridge = bridge;
    }

    /**
     * Starts a new TRANSFER transaction from the given account. A null coinId uses the account's
     * own coin type; otherwise the account resolves the given id.
     */
    public void createAppTransactionWithCoinType(String fromAccountId,
                                                 String coinId) {

        WalletAccount account = mWApp.getWalletAccount(fromAccountId);
        CoinType coinTypeFrom = coinId == null ? account.getCoinType() : account.getCoinType(coinId);

        AppTransaction.Builder builder = new AppTransaction.Builder()
                .setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER)
                .setAccountFrom(account)
                .setCoinTypeFrom(coinTypeFrom);

        mAppTransaction = builder.build();
    }

    /**
     * Replaces the current transaction with the one the exchange bridge holds for this trade.
     */
    public void createAppTransactionFromExchanger(String trade) {
        mAppTransaction = AppExchangeBridge.getInstance(mBridge).getAppTransaction(trade);
    }


    public void setReceiveAddress(String address) {
        try {
            // Exchange-style transactions pay out in the destination coin, so the address is
            // parsed with the "to" coin type. Plain transfers parse it with the "from" coin type.
            AbstractAddress to =
                    mAppTransaction.isExchange() || mAppTransaction.isTransferWithExchange() ?
                            mAppTransaction.getCoinTypeTo().newAddress(address) :
                            mAppTransaction.getCoinTypeFrom().newAddress(address);

            mAppTransaction.setReceiverAddress(to);

        } catch (Exception e) {
            e.printStackTrace();
            mAppTransaction.setReceiverAddress(null);
        }
    }

    public String getReceiverAddress(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        AbstractAddress address = mAppTransaction.getReceiverAddress();

        // Returns null when no address is set. Otherwise the address is serialized in the context
        // of the given account, which is cast to AbstractWallet.
        return address != null ? mBridge.addressToJSON(address, (AbstractWallet) account).toString() : null;
    }

    public void setSendValue(String amount) {
        try {
            Value sendValue = mAppTransaction.getCoinTypeFrom().value(amount);
            mAppTransaction.setSendValue(sendValue);

        } catch (Exception e) {
            // An amount that cannot be parsed is only logged, and the previous send value stays as
            // it was.
            e.printStackTrace();
        }
    }

    public void setEmail(String email) {
        mAppTransaction.setEmail(email);
    }

    public String getFee() {
        return mAppTransaction.getFee().toPlainString();
    }

    public void setGasPrice(String gasprice) {

    }

    /**
     * A valid integer string sets the gas limit. Null, empty or non-numeric input clears it:
     * "21000" sets 21000, while "abc" throws, is logged and falls through to null.
     */
    public void setGasLimit(String gaslimit) {
        if(gaslimit != null && gaslimit.length() > 0) {
            try {
                mAppTransaction.setGasLimit(new BigInteger(gaslimit));
                // Returning here skips the clearing step below.
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAppTransaction.setGasLimit(null);
    }

    /**
     * Same parsing rule as setGasLimit: a valid integer string sets the nonce, and anything else
     * sets it to null.
     */
    public void setNonce(String nonce) {
        if(nonce != null && nonce.length() > 0) {
            try {
                mAppTransaction.setNonce(new BigInteger(nonce));
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAppTransaction.setNonce(null);
    }

    public void setContractData(String data) {
        mAppTransaction.setContractData(data);
    }

    public void setEmptyWallet() {
        mAppTransaction.setEmptyWallet();
    }

    public void setWalletAccountFrom(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        mAppTransaction.setWalletAccountFrom(account);
    }

    public void setWalletAccountTo(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        mAppTransaction.setWalletAccountTo(account);
    }

    public void setCoinTypeFrom(String id) {
        mAppTransaction.setCoinTypeFrom(CoinID.typeFromId(id));
    }

    public void setCoinTypeTo(String id) {
        mAppTransaction.setCoinTypeTo(CoinID.typeFromId(id));
    }

    /**
     * Checks the transaction synchronously and returns the result as serialized by the main
     * bridge.
     */
    public String check() {
        AppResult result = mAppTransaction.check();
        return mBridge.appResultToString(result);
    }

    /**
     * Prepares on the worker thread; the result arrives through the "prepareTransaction" callback.
     */
    public void prepareTransaction() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult result = mAppTransaction.prepareTransaction();
                mBridge.executeCallback("prepareTransaction", result);
            }
        });
    }

    /**
     * Synchronous form that returns the result directly; prepareServiceTransaction does the same.
     */
    public AppResult prepareDAppTransaction() {
        return mAppTransaction.prepareTransaction();
    }

    public AppResult prepareServiceTransaction() {
        return mAppTransaction.prepareTransaction();
    }

    /**
     * Broadcasts on the worker thread, then notifies the dApp or services browser window when the
     * matching flag is set.
     */
    public void broadcastTransaction(boolean fromDAppBrowser, boolean fromServiesBrowser) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Prefers a decrypter element already placed in the memory vault; when there
                    // is none, it uses the wallet's own element.
                    DECrypterElement decrypterElement = AppMemoryVault.getInstance().getDECrypterElement();
                    AppResult result;

                    // In emulation mode nothing is sent; the result only wraps the prepared send
                    // request's transaction.
                    if(App.EMULATE_BRODCAST_TRANSACTION) {
                        result = new AppResult(mAppTransaction.getSendRequest().getTx());

                    } else {
                        if (decrypterElement != null)
                            result = mAppTransaction.broadcastTransaction(decrypterElement);

                        else
                            result = mAppTransaction
                                    .broadcastTransaction(mWApp.getWallet().getDECrypterElement());
                    }

                    mBridge.executeCallback("broadcastTransaction", result);

                    // The dApp window hears only about successes and receives the transaction
                    // hash. The services window below receives every result, success or failure.
                    if (fromDAppBrowser && result.isSuccess()) {
                        CryptoTransaction tx = (CryptoTransaction) result.getResult();
                        DAppBrowserWindow.getInstance().confirmTransaction(tx.getHashAsString());
                    }

                    if(fromServiesBrowser)
                        ServicesBrowserWindow.getInstance().confirmTransaction(result);

                } catch (Exception e) {
                    // An exception is reported under the same callback key as a normal result, so
                    // the UI always gets an answer.
                    mBridge.executeCallback("broadcastTransaction", new AppResult(e));
                    e.printStackTrace();
                } finally {
                    // Runs in every case, so the decrypter element is removed from the vault after
                    // each broadcast attempt.
                    AppMemoryVault.getInstance().destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT);
                }
            }
        });
    }

    public void setDefaultFee() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Computes the default fee asynchronously; the listener forwards the result under
                // "setDefaultFee".
                mAppTransaction.setDefaultFee(new AppResult.AppResultListener() {
                    @Override
                    public void onAppResult(AppResult result) {
                        mBridge.executeCallback("setDefaultFee", result);
                    }
                });
            }
        });
    }

    public void setCustomFee(String customFeeString) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Value customFee;

                try {
                    // Per-byte and gas-price coins take the custom fee as a whole-number rate,
                    // built with the sending account's own coin type: "20" becomes feeValue(20).
                    // Other coins parse the text as an amount in the from coin's money format.
                    if(mAppTransaction.getCoinTypeFrom().getFeePolicy() == FeePolicy.FEE_PER_BYTE ||
                            mAppTransaction.getCoinTypeFrom().getFeePolicy() == FeePolicy.FEE_GAS_PRICE) {

                        customFee = mAppTransaction.getWalletAccountFrom()
                                .getCoinType().feeValue(Long.parseLong(customFeeString));

                    } else {
                        customFee = mAppTransaction.getCoinTypeFrom().getMoneyFormat()
                                .parse(mAppTransaction.getCoinTypeFrom(), customFeeString);
                    }
                } catch (IllegalArgumentException e) {
                    // NumberFormatException is an IllegalArgumentException, so a non-numeric rate
                    // is reported here and the fee stays unchanged.
                    e.printStackTrace();
                    mBridge.executeCallback("setCustomFee", new AppResult(e));
                    return;
                }

                AppResult<Value> result = mAppTransaction.setCustomFee(customFee);
                // Queues the low-fee check on the same single thread, so it starts only after this
                // task has finished.
                checkCustomFeeWarning();
                mBridge.executeCallback("setCustomFee", result);
            }
        });
    }

    public void updateFee(int feePriority) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Converts the integer to a FeePriority and stores it, then estimates the fee
                // again with that priority.
                WalletAccount.FeePriority priority = WalletAccount.FeePriority.fromInteger(feePriority);
                mAppTransaction.setFeePriority(priority);

                mAppTransaction.updateFee(new AppResult.AppResultListener() {
                    @Override
                    public void onAppResult(AppResult result) {
                        // When getting ERR_FEE_ESTIMATION, return correct result to bridge
                        if (result.isException() && result.getErrorCode().equals("ERR_FEE_ESTIMATION"))
                            result.setSuccess(true);

                        // A failed fee estimate keeps its error code but is passed on as a
                        // success.
                        mBridge.executeCallback("updateFee", result);
                    }
                });
            }
        });
    }

    public String getTransaction() {
        // Serializes the whole current transaction through the main bridge.
        JSONObject transactionJSON = mBridge.appTransactionToJSON(mAppTransaction);
        return transactionJSON.toString();
    }

    /**
     * Returns false when the transaction rejects the payment id. Destination tag, invoice id and
     * message below follow the same true/false pattern.
     */
    public boolean setPaymentId(String paymentId) {
        try {
            mAppTransaction.setPaymentId(paymentId);
            return true;

        } catch (PaymentIdException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean setDestinationTag(String tag) {
        try {
            mAppTransaction.setDestinationTag(tag);
            return true;

        } catch (DestinationTagException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean setInvoiceId(String id) {
        try {
            mAppTransaction.setInvoiceId(id);
            return true;

        } catch (InvoiceIdException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean setMessage(String memo) {
        try {
            mAppTransaction.setMessage(memo);
            return true;

        } catch (MessageException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setAppTransaction(AppTransaction transaction) {
        mAppTransaction = transaction;
    }

    public void cancelDAppTransaction() {
        DAppBrowserWindow.getInstance().cancelTransaction();
    }

    public void cancelServiceTransaction() {
        ServicesBrowserWindow.getInstance().cancelTransaction();
    }

    /**
     * Also switches the category to TRANSFER_WITH_FIO_DATA; createAppTransactionWithCoinType
     * starts again from TRANSFER.
     */
    public void setReceiverFioAddress(String fioAddress) {
        mAppTransaction.setReceiverFioAddress(fioAddress);
        mAppTransaction.setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER_WITH_FIO_DATA);
    }

    public void setFioMemo(String memo) {
        try {
            mAppTransaction.setFioMemo(memo);
        } catch (MessageException e) {
            // A rejected memo is only logged; the caller gets no signal.
            e.printStackTrace();
        }
    }

    public void checkCustomFeeWarning() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // In the listener, the transaction's own hasLowFeeWarning() is reported under
                // "hasLowFeeWarning".
                mAppTransaction.isCustomFeeLow(result -> {
                    mBridge.executeCallback("hasLowFeeWarning",
                            new AppResult(mAppTransaction.hasLowFeeWarning()));
                });
            }
        });
    }
}
