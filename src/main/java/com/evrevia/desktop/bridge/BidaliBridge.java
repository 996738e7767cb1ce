/*
 * Takes a JSON payment request from the UI, lets the user pick a wallet account in the requested
 * currency, and builds an AppTransaction from it. The transaction is handed to the shared
 * AppTransactionBridge for preparation. Calls depend on order: toPaymentRequest stores the request
 * and its expiry time in fields, then toSelectAccount reads them, and onSelectAccount reads them
 * when several accounts match. Progress reaches the UI through mBridge.executeCallback keys.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.ThirdPartyServicesHelper;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.desktop.windows.BidaliWindow;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BidaliBridge {
    private static final Logger log = LoggerFactory.getLogger(WalletAccountBridge.class);
    private static BidaliBridge mInstance;

    // Time the payment request stays valid
    private static final long NUMBER_OF_MINUTES_FOR_PAYMEMT = 9;

    private WalletApplication mWApp;
    private final EvreviaBridge mBridge;
    private final AppTransactionBridge mAppTransactionBridge;

    /**
     * Collector that gathers stream elements into a JSONArray.
     */
    private static Collector jsonArrayCollector = Collector.of(JSONArray::new,
            JSONArray::put,
            JSONArray::put);

    ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Starts as an empty object, so reads made before toPaymentRequest find no keys instead of a
     * null.
     */
    private JSONObject mPaymentRequestInJson;
    /**
     * Set by toPaymentRequest and null until then.
     */
    private Date mExpiration;

    public static BidaliBridge getInstance(EvreviaBridge bridge) {
        if (mInstance == null) {
            mInstance = new BidaliBridge(bridge);
        }

        return mInstance;
    }

    public BidaliBridge(EvreviaBridge bridge) {
        mBridge = bridge;
        mWApp = com.evrevia.app.WalletApplication.factory();
        mPaymentRequestInJson = new JSONObject();
        // Uses the shared AppTransactionBridge instance, so installing a transaction here replaces
        // the one the send screen was building.
        mAppTransactionBridge = AppTransactionBridge.getInstance(mBridge);
    }

    public void openBidali() {
        BidaliWindow.getInstance().showWindow();
    }

    /**
     * Lists only each account's symbol, for example [{"symbol":"BTC"}]. An account whose entry
     * fails to serialize is left out.
     */
    public String getCoinAccounts() {
        JSONArray accountsJSON = new JSONArray();

        List<CoinAccount> accounts = mWApp.getAllCoinAccounts();

        for (CoinAccount account : accounts) {
            try {
                JSONObject json = new JSONObject();
                String accountSymbol = account.getSymbol();
                json.put("symbol", accountSymbol);
                accountsJSON.put(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return accountsJSON.toString();
    }

    public void toPaymentRequest(String json) {
        try {
            // Malformed JSON is logged; the previous request and expiry stay in place and no
            // callbacks fire.
            mPaymentRequestInJson = new JSONObject(json);
            String description = mPaymentRequestInJson.optString("description");
            // The expiry is now plus 9 × 60000 = 540000 ms.
            mExpiration = new Date(System.currentTimeMillis() + (NUMBER_OF_MINUTES_FOR_PAYMEMT * 60000));
            mBridge.executeCallback("goToBidaliScreen", new AppResult(true));
            mBridge.executeCallback("bidaliProduct", new AppResult(description));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void toSelectAccount() {
        // Resolves the request's "currency" symbol to coin types. With no matching account nothing
        // happens; with exactly one, the request is handled at once; with several, the list goes
        // to the UI under "bidaliSelectAccounts".
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<CoinType> coinTypes = CoinID.fromSymbol(mPaymentRequestInJson.getString("currency"));
                    List<CoinAccount> accounts = mWApp.getCoinAccounts(coinTypes);

                    if (accounts.size() == 0)
                        return;

                    else if (accounts.size() == 1) {
                        handlePaymentRequest(accounts.get(0));

                    } else {
                        AppResult<List<CoinAccount>> result = new AppResult<>(accounts);
                        mBridge.executeCallback("bidaliSelectAccounts", result);
                    }
                } catch (Exception e) {
                    // A missing "currency" key throws here and is only logged.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the UI after a choice among several accounts. It handles the account of that
     * coin type whose id equals walletId, and does nothing if none matches.
     */
    public void onSelectAccount(String walletId, String coinTypeId) {
        CoinType coinType = CoinID.typeFromId(coinTypeId);
        List<CoinAccount> accounts = mWApp.getCoinAccounts(coinType);

        for (CoinAccount account : accounts) {
            String accountId = account.getId();

            if (accountId.equals(walletId)) {
                handlePaymentRequest(account);
                break;
            }
        }
    }

    /**
     * Builds a transaction that pays the request's "amount" to its "address", both parsed with the
     * chosen account's coin type. It then attaches the expiry and the optional fields, installs
     * the transaction and starts preparing it asynchronously.
     */
    private void handlePaymentRequest(CoinAccount coinAccount) {
        try {
            String amount = mPaymentRequestInJson.getString("amount");
            String address = mPaymentRequestInJson.getString("address");

            AppTransaction transaction;

            transaction = new AppTransaction.Builder()
                    .setCoinAccountFrom(coinAccount)
                    .setSendValue(coinAccount.getCoinType().value(amount))
                    .setReceiverAddress(coinAccount.getCoinType().newAddress(address))
                    .build();

            ThirdPartyServicesHelper.setupBidaliTransaction(transaction,
                    mExpiration,
                    mPaymentRequestInJson.optString("description"),
                    mPaymentRequestInJson.optString("chargeId"),
                    mPaymentRequestInJson.optString("extraId"),
                    mPaymentRequestInJson.optString("extraIdName"));

            mAppTransactionBridge.setAppTransaction(transaction);
            mAppTransactionBridge.prepareTransaction();

        } catch (Exception e) {
            // A missing amount or address, or a value that cannot be parsed, is only logged and no
            // transaction is installed.
            e.printStackTrace();
        }
    }

    public void closeWindow() {
        BidaliWindow.getInstance().dispose();
    }
}
