/*
 * Talks to a Ripple node over the shared WebSocket with JSON commands. It subscribes the wallet
 * address and the ledger stream, and turns pushed ledgerClosed and transaction messages into block
 * and transaction events. It also sends account_tx, account_info and submit commands. History
 * arrives page by page, each reply's marker triggering the next request. Every new incoming
 * transaction triggers fetchBalance, whose account_data reaches mListener as an AccountStatus.
 * Callbacks run on mAccount's worker, so an account must be set, and broadcastTxSync blocks for up
 * to 15 TIMEOUT_UNITS.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.wallet.families.ripple.RippleAddress;
import com.evrevia.core.wallet.families.ripple.RippleTransaction;
import com.evrevia.core.wallet.families.ripple.RippleWallet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RippleServerClient extends AbstractWebSocketServerClient<RippleWallet, RippleTransaction, RippleAddress> {

    private static final Logger log = LoggerFactory.getLogger(RippleServerClient.class);

    private static final String GET_ACCOUNT_INFO = "account_info";
    private static final String GET_ACCOUNT_TX = "account_tx";
    private static final String TRANSACTION_SUBMIT = "submit";
    /**
     * A marker from one account_tx reply is sent back unchanged in the next request to continue
     * from where that page ended.
     */
    private static final String KEY_MARKER = "marker";

    public RippleServerClient(String id, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(id, coinAddress, connectivityHelper);
    }

    public RippleServerClient(String id, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, RippleWallet account) {
        super(id, coinAddress, connectivityHelper, account);
    }


    @Override
    public void onNotification(JSONObject notification) {
        log.info("Notification: {}", notification.toString());
        try {
            if (notification.has("type")) {
                // Only "ledgerClosed" and "transaction" are acted on; other types and untyped
                // messages are ignored, and exceptions from either handler are printed rather than
                // rethrown.
                switch (notification.getString("type")) {
                    case "ledgerClosed":
                        onLedgerClosed(notification);
                        break;
                    case "transaction":
                        onNewTransaction(notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void subscribeToBlockchainImpl() {
        JSONObject subscribe = new JSONObject();
        try {
            subscribe
                    .put("command", "subscribe")
                    .put("accounts_proposed", new JSONArray().put(mAddress.toString()))
                    .put("streams", new JSONArray().put("ledger"));
            // The returned future is not kept, so the reply to subscribe is never examined.
            mWebSocket.request(subscribe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    private void onNewTransaction(JSONObject tx) {
        try {
            // The whole notification object is used as the transaction JSON.
            RippleTransaction transaction = new RippleTransaction(mAccount, type, tx);

            log.info("got a new transaction " + transaction.getHashAsString());
            // With no listener the update is skipped, but the balance is still refreshed.
            if (mListener != null) mListener.onTransactionUpdate(transaction, null);

            // Each new transaction triggers a fresh account_info request, so the reported balance
            // follows incoming activity.
            fetchBalance();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    private void onLedgerClosed(JSONObject obj) {
        // Ledger notifications that arrive before a listener is attached are dropped.
        if (mListener != null){
            log.info("New Ledger {}", obj.optInt("ledger_index"));
            BlockHeader header =  new BlockHeader(type,
                    obj.optLong("ledger_time", 0),
                    obj.optInt("ledger_index"));
            mListener.onNewBlock(header);
        }
    }

    @Override
    public void getHistoryTx(final AccountStatus status,
                             final AccountBlockchainEventListener<RippleTransaction> listener) {
        final JSONObject accountTxs = new JSONObject();
        try {
            accountTxs.put("account", mAddress.toString());
            accountTxs.put("command", GET_ACCOUNT_TX);
            accountTxs.put("forward", true);

            // A marker from the previous page takes priority; otherwise the request starts from
            // the last ledger height the wallet has seen, or -1 when that height is 0 or less (for
            // example, height 0 sends ledger_index_min -1).
            if (status != null && status.getAccountInfo() != null) {
                 accountTxs.put(KEY_MARKER, status.getAccountInfo());
            } else {
                long min = mAccount.getTxLastBlockSeenHeight() > 0 ? mAccount.getTxLastBlockSeenHeight() : -1;
                accountTxs.put("ledger_index_min", min);
            }
            ListenableFuture<JSONObject> future = mWebSocket.request(accountTxs);
            Futures.addCallback(future, new FutureCallback<JSONObject>() {
                @Override
                public void onSuccess(@Nullable JSONObject result) {
                    Preconditions.checkNotNull(result);
                    try {
                        JSONObject data = result.getJSONObject("result");

                        List<RippleTransaction> list = new ArrayList<>();
                        JSONArray txs =  data.getJSONArray("transactions");
                        for (int i=0; i < txs.length(); i++) {
                            JSONObject txJson = txs.getJSONObject(i);
                            try {
                                list.add(new RippleTransaction(mAccount, type, txJson));
                            } catch (AddressMalformedException e) {
                                CrashReporter.getInstance().logException(e);
                            }
                        }
                        // Each page is delivered as soon as it parses, so one getHistoryTx may
                        // call the listener several times; the follow-up request carries the
                        // marker as AccountStatus account info, which the branch above reads back.
                        listener.onTransactionHistory(list, null);

                        // a marker means more pages of history follow
                        if (data.has("marker"))
                          getHistoryTx(new AccountStatus(null, data.get("marker")), listener);
                    }  catch (JSONException e) {
                        CrashReporter.getInstance().logException(e);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    log.error("error fetching transaction history", t);
                    // On failure the listener receives an empty list together with the cause
                    // wrapped in an Exception.
                    listener.onTransactionHistory(new ArrayList<RippleTransaction>(), new Exception(t));
                }
            }, mAccount.getWorker());
        }catch (JSONException e) {
            // If building the request fails, the error is only logged and the listener is never
            // called.
            log.error("error fetching transaction history for " + mAddress.toString());
        }
    }

    @Override
    public AppResult<RippleTransaction> broadcastTxSync(RippleTransaction tx) {
        try{
            JSONObject broadcastTxBody = new JSONObject();
            broadcastTxBody.put("command", TRANSACTION_SUBMIT);
            // The signed raw transaction is sent hex-encoded as tx_blob.
            broadcastTxBody.put("tx_blob", Hex.toHexString(tx.getRawTx()));
            broadcastTxBody.put("fail_hard", false);

            log.info(broadcastTxBody.toString());

            ListenableFuture<JSONObject> future = mWebSocket.request(broadcastTxBody);
            JSONObject reply = future.get(15, TIMEOUT_UNITS);
            log.info(reply.toString());
            // A top-level "error" key means the node rejected the command itself, and that text
            // becomes the failure.
            if (reply.has("error")){
                String error = reply.getString("error");
                log.error(error);
                return  new AppResult<>(new Exception(error));
            }

            String engineResult = reply.getJSONObject("result").getString("engine_result");
            // A queued result also counts as accepted: "tesSUCCESS" or "terQUEUED" returns the tx,
            // while any other code returns engine_result_message as the error.
            if (!engineResult.equalsIgnoreCase("tesSUCCESS")
                   &&
                    !engineResult.equalsIgnoreCase("terQUEUED") )
            {
                String error = reply.getJSONObject("result").getString("engine_result_message");
                log.error(error);
                return  new AppResult<>(new Exception(error));
            }
            // On acceptance, the reply's result object is stored on the transaction before it is
            // returned.
            tx.setTxJson(reply.getJSONObject("result"));
            return new AppResult<>(tx);
        } catch (JSONException
                | InterruptedException
                | TimeoutException
                | ExecutionException
                | AddressMalformedException e) {

            log.error("error broadcasting tx", e);
            return  new AppResult<>(e);
        }
    }

    /**
     * Sends account_info for the wallet address and reports the account_data object to mListener
     * as a JSON-string AccountStatus. A reply of the wrong shape reports a null status instead,
     * and a transport failure is only logged.
     */
    public void fetchBalance(){
        try {
            JSONObject balancesMessage = new JSONObject();
            balancesMessage.put("command", GET_ACCOUNT_INFO);
            balancesMessage.put("account", this.mAddress.toString());

            ListenableFuture<JSONObject> future = mWebSocket.request(balancesMessage);
            Futures.addCallback(future, new FutureCallback<JSONObject>() {
                @Override
                public void onSuccess(@Nullable JSONObject result) {
                    try {
                        log.info("getBalance: {}", result.toString());
                        AccountStatus status = new AccountStatus(result.getJSONObject("result").getJSONObject("account_data").toString());
                        mListener.onAccountStatusUpdate(status);
                    } catch (JSONException e) {
                        log.error("Unexpected json format", e);
                        mListener.onAccountStatusUpdate(null);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    log.error("error fetching balances", t);
                }
            }, this.mAccount.getWorker());
        }catch (Exception e ){
            // Only a failure while building or sending the request lands here; errors inside the
            // callback are handled there.
            CrashReporter.getInstance().logException(e);
        }
    }
}
