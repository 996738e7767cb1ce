/*
 * Talks to a NEM node over a shared WebSocket. It subscribes the wallet's address and routes
 * pushed notifications by their method path to block, balance and unconfirmed-transaction
 * handlers. It also issues request/response calls for history, broadcast, mosaic supply and
 * namespace mosaics. Each call goes through mWebSocket as a CallMessage naming a REST-style path
 * plus a query or body string, and replies are JSON carrying a "result" object. Asynchronous calls
 * attach Guava callbacks that run on mAccount's worker, so they need an account (the four-argument
 * constructor). broadcastTxSync and getMosaicSupply block the caller for up to 15 TIMEOUT_UNITS.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.families.NemFamily;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.BlockchainEventListener;
import com.evrevia.core.wallet.families.nem.Mosaic;
import com.evrevia.core.wallet.families.nem.NemAddress;
import com.evrevia.core.wallet.families.nem.NemMosaicId;
import com.evrevia.core.wallet.families.nem.NemTransaction;
import com.evrevia.core.wallet.families.nem.NemWallet;
import com.evrevia.stratumj.messages.CallMessage;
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

public class NemServerClient extends AbstractWebSocketServerClient<NemWallet, NemTransaction, NemAddress> {

    private static final Logger log = LoggerFactory.getLogger(NemServerClient.class);

    /**
     * These paths also serve as the "method" values that onNotification switches on, so changing
     * GET_CHAIN_HEIGHT, GET_BALANCES or GET_UNCONFIRMED_TRANSACTIONS changes which pushed
     * notifications are handled.
     */
    private static final String GET_CHAIN_HEIGHT = "/chain/height";
    private static final String GET_BALANCES = "/account/mosaic/owned";
    private static final String GET_ALL_TRANSACTIONS = "/account/transfers/all";
    private static final String GET_UNCONFIRMED_TRANSACTIONS = "/account/unconfirmedTransactions";
    private static final String GET_NAMESPACE_MOSAICS = "/namespace/mosaic/definition/page";
    private static final String GET_MOSAIC_SUPPLY = "/mosaic/supply";


    private static final String POST_TRANSACTION_ANNOUNCE = "/transaction/announce";


    public NemServerClient(String id, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(id, coinAddress, connectivityHelper);
    }

    /**
     * Only this constructor supplies an account, and the callbacks below both build transactions
     * against mAccount and run on mAccount.getWorker().
     */
    public NemServerClient(String id, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, NemWallet account) {
        super(id, coinAddress, connectivityHelper, account);
    }

    @Override
    public void subscribeToBlockchainImpl() {
        try {
            // For a wallet address A the message is {"method":"subscribe","params":["address=A"]};
            // it goes out through sendRawData rather than request, so this method does not wait on
            // any reply.
            JSONObject data = new JSONObject();
            data.put("method", "subscribe");
            data.put("params", new JSONArray().put("address="+mAddress.toString()));

            mWebSocket.sendRawData(data);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    @Override
    public void onNotification(JSONObject obj) {
        try {
            // getJSONObject throws when "result" is absent, which lands in the catch below, so
            // such a notification is dropped before the method check.
            JSONObject result = obj.getJSONObject("result");
            // Notifications lacking "method", or whose result has an "error" key, are ignored;
            // method values not listed in the switch fall through with no effect.
            if (obj.has("method") && !result.has("error")) {
                switch (obj.getString("method")) {
                    case GET_CHAIN_HEIGHT : {
                        // Only the height comes from the notification; the block time is passed as
                        // 0.
                        BlockHeader header = new BlockHeader(type, 0L, result.getInt("height"));
                        mListener.onNewBlock(header);
                        break;
                    }
                    case GET_BALANCES  : {
                        // The raw "data" array of owned mosaics is handed to the account as a JSON
                        // string, to be parsed there.
                        mAccount.onAccountStatusUpdate(new AccountStatus(result.getJSONArray("data").toString()));
                        break;
                    }
                    case GET_UNCONFIRMED_TRANSACTIONS  : {
                        JSONArray txs = result.getJSONArray("data");
                        for (int i = 0; i < txs.length(); i++) {
                            JSONObject txJson = txs.getJSONObject(i);
                            // The catch sits outside the loop, so an entry that fails to parse
                            // aborts the loop and later entries in the same notification are
                            // skipped.
                            NemTransaction transaction = new NemTransaction(mAccount, type, txJson);
                            // 257 is the transfer transaction type
                            if (transaction.getTxType().equals(257))
                                mListener.onTransactionUpdate(transaction, null);
                        }
                        break;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<NemTransaction> parseTransactionsMessage(JSONObject result) throws JSONException {
        // Expects {"result":{"data":[...]}}; a missing key throws JSONException to the caller
        // rather than returning an empty list.
        JSONArray txs = result.getJSONObject("result").getJSONArray("data");
        List<NemTransaction> historyTxes = new ArrayList<>();
        for (int i = 0; i < txs.length(); i++) {
            try {
                JSONObject txJson = txs.getJSONObject(i);
                historyTxes.add(new NemTransaction(mAccount, type, txJson));
            } catch (AddressMalformedException e) {
                CrashReporter.getInstance().logException(e);
            }
        }
        return historyTxes;
    }

    @Override
    public void getHistoryTx(final AccountStatus status, final AccountBlockchainEventListener<NemTransaction> listener) {
        // The status string acts as a paging hash: when present and non-empty the query becomes
        // "address=A&hash=H", otherwise just "address=A".
        String hash = status.getStatus();
        String params= "address="+mAddress;
        if (hash != null && !hash.equalsIgnoreCase("")){
            params += "&hash="+hash;
        }

        CallMessage addressHistoryTxs = new CallMessage(GET_ALL_TRANSACTIONS, params);
        ListenableFuture<JSONObject> future = mWebSocket.request(addressHistoryTxs);
        Futures.addCallback(future, new FutureCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject result) {
                Preconditions.checkNotNull(result);
                try {
                    // A reply with no "result", or with an error result, produces no listener call
                    // at all, unlike onFailure, which reports an empty list.
                    if (result.has("result") && !result.getJSONObject("result").has("error")) {
                        List<NemTransaction> txes = parseTransactionsMessage(result);
                        listener.onTransactionHistory(txes, status);
                    }
                }catch (JSONException e){
                    log.error("Unexpected JSON format for history txs", e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                log.error("error fetching transaction history", t);
                // On transport failure the listener still receives an empty list with the original
                // status.
                listener.onTransactionHistory(new ArrayList<NemTransaction>(), status);
            }
        }, mAccount.getWorker());
    }

    @Override
    public AppResult<NemTransaction> broadcastTxSync(NemTransaction tx) {
        try{
            JSONObject broadcastTxBody = new JSONObject();
            // The transaction bytes from toBytes(false) and the signature are sent as two separate
            // hex strings, both taken from the same inner transaction.
            broadcastTxBody.put("data", Hex.toHexString(tx.getTransaction().toBytes(false)));
            broadcastTxBody.put("signature", Hex.toHexString(tx.getTransaction().getSignature()));

            CallMessage broadcastTxMessage = new CallMessage(POST_TRANSACTION_ANNOUNCE, broadcastTxBody.toString());
            log.info(broadcastTxMessage.toString());

            ListenableFuture<JSONObject> future = mWebSocket.request(broadcastTxMessage);
            // Blocks for up to 15 TIMEOUT_UNITS; a timeout, interrupt or failed future is turned
            // into an error result by the catch below.
            JSONObject reply = future.get(15, TIMEOUT_UNITS);
            log.info(reply.toString());

            // Success is decided only by result.message equalling "success", ignoring case; any
            // other message text becomes the returned error.
            if (!reply.getJSONObject("result").getString("message")
                    .equalsIgnoreCase("success")){
                JSONObject result = reply.getJSONObject("result");
                String error = result.has("message")
                        ?result.getString("message")
                        :result.getString("error");
                log.error(error);
                return  new AppResult<>(new Exception(error));
            }


            // The same tx object is returned; nothing from the reply is copied into it.
            return new AppResult<>(tx);
        } catch (JSONException | InterruptedException | TimeoutException | ExecutionException e) {
            return new AppResult<>(e);
        }

    }

    /**
     * Returns a raw AppResult holding the supply as a Long on success, or an Exception otherwise;
     * every exception is caught and wrapped, not only JSON or timeout ones.
     */
    public AppResult getMosaicSupply(NemMosaicId id){
        try {
            String params= "mosaicId=" + id.toString();
            CallMessage broadcastTxMessage = new CallMessage(GET_MOSAIC_SUPPLY, params);
            log.info(broadcastTxMessage.toString());

            ListenableFuture<JSONObject> future = mWebSocket.request(broadcastTxMessage);
            JSONObject reply = future.get(15, TIMEOUT_UNITS);

            log.info(reply.toString());
            // A reply without result.supply becomes an error whose message names the mosaic id.
            if (reply.has("result") && reply.getJSONObject("result").has("supply"))
                return new AppResult<>(reply.getJSONObject("result").getLong("supply"));
            else
                return new AppResult<>(new Exception("error fetching " + id.toString() +" supply"));
        } catch (Exception e) {
            return new AppResult<>(e);
        }
    }

    public void getMosaics(final NemMosaicId mosaicId,
                           final BlockchainEventListener<NemTransaction> listener) {
        // Only the namespace is sent, so the reply lists every mosaic definition in that
        // namespace, and the wanted name is matched locally below.
        String params= "namespace=" + mosaicId.getNamespaceId();
        CallMessage balancesMessage = new CallMessage(GET_NAMESPACE_MOSAICS, params);
                ListenableFuture<JSONObject> future = mWebSocket.request(balancesMessage);
        Futures.addCallback(future, new FutureCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject result) {
                try {
                    if (result == null) {
                        log.error("unexpected mosaics json format");
                        return;
                    }
                    JSONArray mosaics = result.getJSONObject("result").getJSONArray("data");
                    boolean contains = false;
                    for (int i=0; i < mosaics.length(); i++){
                        JSONObject mosaic = mosaics.getJSONObject(i).getJSONObject("mosaic");
                        // Every definition in the reply is registered with the coin family, not
                        // only the matching one; type must be a NemFamily, because a failed cast
                        // is not caught by this try.
                        Mosaic m = Mosaic.fromJson(mosaic, type);

                        ((NemFamily)type).newMosaic(m);
                        // Only names are compared, since the namespace is already fixed by the
                        // request.
                        if (m.getMosaicId().getName().equals(mosaicId.getName()))
                            contains = true;
                    }
                    // A missing name is only logged.
                    if (!contains) log.info("namespace {0} with name {1} not found ", mosaicId.getNamespaceId(), mosaicId.getName());
                } catch (JSONException | AddressMalformedException e) {
                    log.error("Unexpected json format", e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Failure is only logged.
                log.error("error fetching balances", t);
            }
        }, mAccount.getWorker());
    }
}
