package com.evrevia.core.network;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FioMain;
import com.evrevia.core.wallet.families.fio.FioAddress;
import com.evrevia.core.wallet.families.fio.pojos.FioAction;
import com.evrevia.core.wallet.families.fio.pojos.FioActionItem;
import com.evrevia.core.wallet.families.fio.pojos.FioActionTrace;
import com.evrevia.core.wallet.families.fio.pojos.FioTransactionJson;
import com.evrevia.core.wallet.families.fio.pojos.request.FioActionsRequest;
import com.evrevia.core.wallet.families.fio.pojos.request.FioTotalActionsCountRequest;
import com.evrevia.core.wallet.families.fio.pojos.request.FioTransactionRequest;
import com.google.common.collect.Iterables;

import fiofoundation.io.fiosdk.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * It provides transaction history by communicating directly to the history nodes for Fio specific API
 */
public class FioTxHistoryProvider {
    private String TESTNET_NODE_HISTORY_URL = "https://testnet.fio.dev/";
    /**
     * The mainnet node can be overridden with the system property evrevia.fio.history.url.
     */
    private String MAINNET_NODE_HISTORY_URL = System.getProperty("evrevia.fio.history.url", "https://fiohistory.example");

    //this message comes in response-message when requested transaction_id and above is not available anymore.
    public String BAD_TRANSACTION_ID_PROVIDED_MESSAGE = "Requested Range Not Satisfiable";
    private FioTxHistoryApi fioTxHistoryApi;
    private FioAddress address;

    /**
     * The node is chosen once, here; switching coin type needs a new provider.
     */
    public FioTxHistoryProvider(CoinType coinType, FioAddress address) {
        this.fioTxHistoryApi = getHistoryNodeAPIBasedOnFioCoinType(coinType);
        this.address = address;
    }

    private FioTxHistoryApi getHistoryNodeAPIBasedOnFioCoinType(CoinType coinType) {
        // Pings every 20 seconds on HTTP/2 connections.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build();

        // Only FioMain goes to mainnet; every other coin type uses the testnet node.
        if (coinType instanceof FioMain) {
            return createService(okHttpClient, FioTxHistoryApi.class, MAINNET_NODE_HISTORY_URL);
        }

        return createService(okHttpClient, FioTxHistoryApi.class, TESTNET_NODE_HISTORY_URL);
    }

    private <S> S createService(OkHttpClient client, Class<S> serviceClass, String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create());
        builder.baseUrl(baseUrl);

        builder.client(client);
        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }


    /**
     * Fetches a single transaction by its id from the history node
     * @param transactionId id of the requested transaction
     * @return the transaction json
     * @throws IOException thrown when the call fails or returns no body
     */
    public FioTransactionJson getTransactionFromHistoryNode(String transactionId) throws IOException {
        Call<FioTransactionJson> call = fioTxHistoryApi.getTransaction(new FioTransactionRequest(transactionId));
        Response<FioTransactionJson> response = call.execute();
        // A non-200 fails with the HTTP reason phrase, and a 200 without a body also fails, so the
        // return is never null.
        if (response.code() != 200) {
            throw new IOException(response.message());
        } else if (response.body() == null) {
            throw new IOException("Empty response body");
        }
        return response.body();
    }

    /**
     * This makes two retrofit calls
     * First call gets the latest pos/action_sequence for the provided account
     * Second call gets all the actions for that account
     * Then map the actions items into history json items
     * @return response of transactions
     * @throws IOException
     */
    public List<FioTransactionJson> getAllTransactionsHistory() throws IOException {
        // The actor derived from the address is used for both requests and for the grouping.
        String actor = Utils.Static.generateActor(address.getAddress());
        // first get total number of actions for an account
        long totalActionsCount = getTotalActionsForAccount(actor);

        // secondly, get all the actions based on the action_sequence number
        Call<FioAction> call = fioTxHistoryApi.getActions(new FioActionsRequest(actor, 0, totalActionsCount));
        // The range runs from 0 up to the count fetched above; on a fresh account that count is 0.
        Response<FioAction> response = call.execute();
        if (response.code() != 200) {
            throw new IOException(response.message());
        } else if (response.body() == null) {
            throw new IOException("Empty response body");
        }
        FioAction fioAction = response.body();

        // third, convert list of actions into local json items
        return convertActionsToTransactionJson(fioAction.getActions(), actor);
    }

    /**
     * Get's the last pos / action_sequence of the last action for a given actor
     * This is used later to iterate all the actions from 0 to total number of actions
     * @param actor actor name for which we want actions
     * @return location of the last action
     * @throws IOException thrown when an error occurs in the api call(s)
     */
    private long getTotalActionsForAccount(String actor) throws IOException {
        // There is no status check here. Retrofit leaves body() null on a non-2xx reply, so errors
        // surface through the null-body check.
        Call<FioAction> call = fioTxHistoryApi.getActions(new FioTotalActionsCountRequest(actor));
        Response<FioAction> response = call.execute();
        if (response.body() == null) {
            throw new IOException("Empty response body.");
        }
        FioAction fioAction = response.body();
        // An account with no actions gives 0.
        if (fioAction.getActions().isEmpty()) {
            return 0;
        }
        // get the last item
        return Iterables.getLast(fioAction.getActions()).getAccountActionSeq();
    }

    /**
     * Takes an history action items list and groups actions that have the same txId.
     * Then maps each grouped action items list into a FioTransaction Json
     * @param fioActions list of all history actions items
     * @param account name of actor to whom these history items belong to
     * @return new list of FioTransactionJson items
     */
    private List<FioTransactionJson> convertActionsToTransactionJson(List<FioActionItem> fioActions, String account) {
        // some actions have the same trxId, group them by trxId
        Map<String, List<FioActionItem>> groupedItemsByTxId = new HashMap<>();
        // Actions sharing a txId are merged; within a group, arrival order is kept until the sort
        // below.
        for (FioActionItem action : fioActions) {
            if (groupedItemsByTxId.containsKey(action.getTxId())) {
                groupedItemsByTxId.get(action.getTxId()).add(action);
            } else {
                ArrayList<FioActionItem> actionItems = new ArrayList<>();
                actionItems.add(action);
                groupedItemsByTxId.put(action.getTxId(), actionItems);
            }
        }

        List<FioTransactionJson> transactions = new ArrayList<>();
        // HashMap iteration order is arbitrary, which is why the finished list is sorted by block
        // number before returning.
        for (Map.Entry<String, List<FioActionItem>> item : groupedItemsByTxId.entrySet()) {
            FioTransactionJson transactionJson = new FioTransactionJson();
            // get tx id from first item
            transactionJson.setId(item.getValue().get(0).getTxId());
            // get block number and block timestamp
            transactionJson.setBlockNumber(item.getValue().get(0).getBlockNumber());
            // Id, block number and timestamp come from the first item in arrival order, so every
            // item of a group is expected to share them.
            transactionJson.setBlockTimeStamp(item.getValue().get(0).getBlockTimeStamp());

            // sort action items on global_sequence
            Collections.sort(item.getValue(), FioActionItem.GlobalSequenceComparator);

            // convert action items to action trace items that will be used by FioTransactionJson
            List<FioActionTrace> fioActionTraces = new ArrayList<>();
            // Traces follow global-sequence order because of the sort just above.
            for (FioActionItem actionItem : item.getValue()) {
                fioActionTraces.add(actionItem.getActionTrace());
            }
            transactionJson.setTraces(fioActionTraces);
            transactions.add(transactionJson);
        }

        // sort list of all transactions based on their block number
        Collections.sort(transactions, FioTransactionJson.BlockNumberComparator);
        // An empty action list yields an empty list.
        return transactions;
    }
}
