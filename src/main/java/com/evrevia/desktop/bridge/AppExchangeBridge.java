/*
 * Exposes exchange features to a host bridge as string and JSON results, delegating to
 * AppExchange, per-exchange Exchanger objects and AppExchangeHistory. Exchangers and exchange
 * AppTransactions are created on first use and cached by exchange id until resetExchange drops
 * them, so selections made through one call are seen by the next. Network-bound work is queued on
 * a single background executor and reports back by named callbacks through
 * EvreviaBridge.executeCallback. OAuth runs in two steps: openOAuth records the exchange id and
 * shows a window, and a later AppExchangeAuth event from the EventBus exchanges the code for that
 * recorded exchange.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.app.AppExchange;
import com.evrevia.app.AppExchangeHistory;
import com.evrevia.app.AppExchangeTransaction;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.Exchanger;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.desktop.events.AppExchangeAuth;
import com.evrevia.desktop.windows.OAuthWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppExchangeBridge {
    private static final Logger log = LoggerFactory.getLogger(AppExchangeBridge.class);

    private final EvreviaBridge mBridge;

    private static AppExchangeBridge mInstance = null;

    private WalletApplication mWApp;
    private AppExchange mAppExchange;

    /**
     * Cache of exchangers keyed by exchange id; filled by getExchanger and cleared per id by
     * resetExchange.
     */
    HashMap<String, Exchanger> mExchangers;
    HashMap<String, AppTransaction> mAppTransactions;

    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Exchange id of the most recent openOAuth call, read when an AppExchangeAuth event's task
     * runs.
     */
    private String mLastOAuthRequestExchangeId = null;


    public static AppExchangeBridge getInstance(EvreviaBridge bridge) {
        if (mInstance == null) {
            mInstance = new AppExchangeBridge(bridge);
        }
        return mInstance;
    }

    /**
     * Registering with the default EventBus here is what lets onMessage receive AppExchangeAuth
     * events.
     */
    private AppExchangeBridge(EvreviaBridge bridge) {
        mWApp = WalletApplication.factory();
        mBridge = bridge;
        mAppExchange = AppExchange.getInstance();

        mExchangers = new HashMap<String, Exchanger>();
        mAppTransactions = new HashMap<>();

        EventBus.getDefault().register(this);
    }

    /**
     * Asks AppExchange for an exchanger only the first time an id is seen, then returns the cached
     * one.
     */
    private Exchanger getExchanger(String exchangeId) {
        if (!mExchangers.containsKey(exchangeId)) {
            mExchangers.put(exchangeId, mAppExchange.getExchanger(exchangeId));
        }
        return mExchangers.get(exchangeId);
    }

    /**
     * Builds one EXCHANGE-category transaction per exchange id, bound to the cached exchanger;
     * resetExchange removes both so they are rebuilt together.
     */
    public AppTransaction getAppTransaction(String exchangeId) {
        if (!mAppTransactions.containsKey(exchangeId)) {
                AppTransaction appTransaction =
                        new AppTransaction
                                .Builder()
                                .setTransactionCategory(AppTransaction.TransactionCategory.EXCHANGE)
                                .setExchanger(getExchanger(exchangeId)).build();

                        mAppTransactions.put(exchangeId, appTransaction);
        }
        return mAppTransactions.get(exchangeId);
    }

    private JSONObject getExchange(String exchangeId) {
        JSONObject exchange = new JSONObject();

        try {
            boolean authRequired = mAppExchange.isAuthenticationRequired(exchangeId);
            Exchanger exchanger = getExchanger(exchangeId);

            // Capitalizes the first letter only, e.g. "abc" becomes "Abc"; an empty id throws
            // here, and the catch then returns the object with none of the keys filled.
            String exchangeName = exchangeId.substring(0, 1).toUpperCase() + exchangeId.substring(1);
            exchange.put("key", exchangeId);
            exchange.put("name", exchangeName);
            exchange.put("ratesIncludeFees", exchanger.ratesIncludeFees());
            exchange.put("supportsFixedAmount", exchanger.supportFixedAmountExchange());
            exchange.put("airdropCoin", exchanger.getAirdropCoinType().getName());
            exchange.put("authRequired", authRequired);
            // The OAuth login and logout URLs are included only when the exchange requires
            // authentication.
            if (authRequired) {
                exchange.put("oAuthUrl", mAppExchange.getOAuthUrl(exchangeId));
                exchange.put("oAuthUrlLogout", mAppExchange.getOAuthUrlLogout(exchangeId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exchange;
    }

    /**
     * Returns an object keyed by a fixed set of three exchange ids, each mapped to its description
     * from getExchange.
     */
    public String getExchanges() {
        JSONObject exchanges = new JSONObject();
        try {
            exchanges.put("shapeshift", getExchange("shapeshift"));
            exchanges.put("changelly", getExchange("changelly"));
            exchanges.put("coinswitch", getExchange("coinswitch"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exchanges.toString();
    }

    public String getAllExchangeTransactions() {
        ArrayList<AppExchangeTransaction> appExchangeTransactions =
                AppExchangeHistory.getInstance().getAllExchangeTransactions();

        // Each stored exchange transaction is converted by the bridge and gathered into one
        // JSONArray by the bridge's collector.
        JSONArray transactions = (JSONArray) appExchangeTransactions.stream()
                .map(exchangeTransation -> mBridge.exchangeTransactionToJSON(exchangeTransation))
                .collect(EvreviaBridge.jsonArrayCollector);
        return transactions.toString();
    }

    public String getExchangeTransaction(String coinId, String depositAddress, String depositTx) {
        AppExchangeTransaction appExchangeTransaction =
                AppExchangeHistory.getInstance().getExchangeTransaction(coinId, depositAddress, depositTx);
        return mBridge.exchangeTransactionToJSON(appExchangeTransaction).toString();
    }

    public void updateExchangeTransactionStatus(String coinId, String depositAddress, String depositTx) {
        // The status update runs on the executor and its result is delivered to the
        // "updateExchangeTransactionStatus" callback rather than returned.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult<Boolean> result = AppExchangeHistory.getInstance().
                        updateExchangeTransactionStatus(coinId, depositAddress, depositTx);
                mBridge.executeCallback("updateExchangeTransactionStatus", result);
            }
        });
    }

    /**
     * The id is stored before the window opens so that the auth event that follows can be matched
     * to it.
     */
    public void openOAuth(String exchangeId) {
        mLastOAuthRequestExchangeId = exchangeId;
        new OAuthWindow(mLastOAuthRequestExchangeId).showWindow();
    }

    /**
     * Delivered on the main thread, the code-for-token exchange is then moved onto the executor;
     * the exchange id is read when the task runs, so an openOAuth call made before then changes
     * which exchange receives the code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(AppExchangeAuth event) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult<?> result = mAppExchange.updateAccessTokenFromCode(mLastOAuthRequestExchangeId, event.code);
                mBridge.executeCallback("ExchangeOAuthResponse", result);
            }
        });
    }

    public boolean isAuthenticated(String exchangeId) {
        return mAppExchange.isAuthenticated(exchangeId);
    }

    public void removeAccessToken(String exchangeId) {
        mAppExchange.removeAccessToken(exchangeId);
    }

    /**
     * Any exception is wrapped into an AppResult so the "updateAccessTokenFromCode" callback fires
     * on both success and failure.
     */
    public void updateAccessTokenFromCode(String exchangeId, String code) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult<?> result;
                try {
                    result = mAppExchange.updateAccessTokenFromCode(exchangeId, code);
                } catch (Exception e) {
                    result = new AppResult(e);
                }
                mBridge.executeCallback("updateAccessTokenFromCode", result);
            }
        });
    }

    /**
     * Dropping both cache entries makes the next call for this id ask AppExchange for an exchanger
     * again and build a new transaction.
     */
    public void resetExchange(String exchangeId) {
        mAppTransactions.remove(exchangeId);
        mExchangers.remove(exchangeId);
    }

    /**
     * Index getters and setters delegate to the cached exchanger, so values set here are what
     * later calls see until resetExchange.
     */
    public int getFromIndex(String exchangeId) {
        return getExchanger(exchangeId).getFromIndex();
    }

    public int getToIndex(String exchangeId) {
        return getExchanger(exchangeId).getToIndex();
    }

    public void setFromIndex(String exchangeId, int index) {
        getExchanger(exchangeId).setFromIndex(index);
    }

    public void setToIndex(String exchangeId, int index) {
        getExchanger(exchangeId).setToIndex(index);
    }

    public void updateCoinTypeToAccount(String exchangeId) {
        getExchanger(exchangeId).updateCoinTypeToAccount();
    }

    public boolean isEmptyWallet(String exchangeId) {
        return getExchanger(exchangeId).isEmptyWallet();
    }

    /**
     * Only the exact string "0" clears; "0.0" is parsed as an amount. With no from pair selected
     * nothing is set, and a parse failure is printed before the setter runs, leaving the previous
     * amount in place.
     */
    public void setExchangeValueFrom(String exchangeId, String value) {
        try {
            Exchanger exchanger = getExchanger(exchangeId);
            Exchanger.AccountCoinTypePair pair = exchanger.getFrom();

            if (pair != null) {
                // "0" clears the amount
                Value value1 = null;
                if (!value.equals("0")) {
                    value1 = pair.coinType.value(value);
                }

                exchanger.setExchangeValueFrom(value1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the from side there is no clearing case, so "0" is parsed as an amount; a missing to
     * pair or a parse failure leaves the exchanger untouched.
     */
    public void setExchangeValueTo(String exchangeId, String value) {
        try {
            Exchanger exchanger = getExchanger(exchangeId);
            Exchanger.AccountCoinTypePair pair = exchanger.getTo();

            if (pair != null) {
                Value value1 = pair.coinType.value(value);
                exchanger.setExchangeValueTo(value1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getExchangeValueFrom(String exchangeId) {
        Exchanger exchanger = getExchanger(exchangeId);
        return exchanger.getExchangeValueFrom().toPlainString();
    }

    public String getExchangeValueTo(String exchangeId) {
        Exchanger exchanger = getExchanger(exchangeId);
        return exchanger.getExchangeValueTo().toPlainString();
    }

    public void setEmptyWallet(String exchangeId, boolean isEmpty) {
        getExchanger(exchangeId).setEmptyWallet(isEmpty);
    }

    /**
     * Runs the exchanger's check synchronously on the caller's thread and serializes the AppResult
     * to a string via the bridge.
     */
    public String check(String exchangeId) {
        AppResult<?> appResult = getExchanger(exchangeId).check();
        return mBridge.appResultToString(appResult);
    }

    /**
     * Fetching supported coins runs on the executor; exceptions become failed AppResults so the
     * "updateSupportedCoins" callback always fires.
     */
    public void updateSupportedCoins(String exchangeId) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult<Boolean> result = null;
                try {
                    result = getExchanger(exchangeId).updateSupportedCoins();
                } catch (Exception e) {
                    result = new AppResult<>(e);
                }
                mBridge.executeCallback("updateSupportedCoins", result);
            }
        });
    }

    /**
     * Same pattern as updateSupportedCoins, reported to the "updateMarketInfo" callback.
     */
    public void updateMarketInfo(String exchangeId) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppResult<?> result = null;
                try {
                    result = getExchanger(exchangeId).updateMarketInfo();
                } catch (Exception e) {
                    result = new AppResult<>(e);
                }
                mBridge.executeCallback("updateMarketInfo", result);
            }
        });
    }

    /**
     * Pairs without an account are skipped; subtype pairs pass their coin type along with the
     * account, while other pairs serialize the account alone.
     */
    public String getAccountsToExchangeFrom(String exchangeId) {
        List<Exchanger.AccountCoinTypePair> accounts = getExchanger(exchangeId).getAccountsFrom();

        JSONArray jsonArray = new JSONArray();
        for (Exchanger.AccountCoinTypePair account : accounts) {
            if (account.account != null) {
                if (account.isSubtype) {
                    jsonArray.put(mBridge.accountToJSON(account.account, account.coinType));
                } else {
                    jsonArray.put(mBridge.accountToJSON(account.account));
                }
            }
        }

        return jsonArray.toString();
    }

    /**
     * Entries with an account are serialized as in getAccountsToExchangeFrom; entries without one
     * are serialized from the coin type alone.
     */
    public String getAccountsOrCoinTypesToExchangeTo(String exchangeId) {
        List<Exchanger.AccountCoinTypePair> accounts = getExchanger(exchangeId).getAccountsOrCoinTypesTo();

        JSONArray jsonArray = new JSONArray();
        for (Exchanger.AccountCoinTypePair accountCoinTypePair: accounts) {
            if (accountCoinTypePair.account != null) {
                if (accountCoinTypePair.isSubtype) {
                    jsonArray.put(mBridge.accountToJSON(accountCoinTypePair.account, accountCoinTypePair.coinType));
                } else {
                    jsonArray.put(mBridge.accountToJSON(accountCoinTypePair.account));
                }
            } else {
                jsonArray.put(mBridge.coinTypeToJSON(accountCoinTypePair.coinType));
            }
        }

        return jsonArray.toString();
    }

    /**
     * True when the wallet holds at least one account of the exchange's airdrop coin type.
     */
    public boolean hasAirdropAccountInWallet(String exchangeId) {
        List<WalletAccount> airDropAccounts = mWApp.getWalletAccounts(
                getExchanger(exchangeId).getAirdropCoinType());
        return airDropAccounts.size() > 0;
    }

    public String getAirdropAccount(String exchangeId) {
        return mBridge.coinTypeToJSON(getExchanger(exchangeId).getAirdropCoinType()).toString();
    }

    /**
     * Requires at least one airdrop account, since get(0) throws on an empty list; the first
     * account's receive address becomes the airdrop address, so checking hasAirdropAccountInWallet
     * first avoids the failure.
     */
    public void setAirdropAccount(String exchangeId) {
        Exchanger exchanger = getExchanger(exchangeId);
        List<WalletAccount> airDropAccounts = mWApp.getWalletAccounts(exchanger.getAirdropCoinType());
        exchanger.setAirdropAddress(airDropAccounts.get(0).getReceiveAddress());
    }
}
