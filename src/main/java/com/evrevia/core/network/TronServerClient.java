/*
 * Connects a wallet account to a Tron HTTP API through Retrofit with Jackson decoding.
 * setupNetworkClient must run first: it builds the API object and installs a poller that requests
 * the latest block and the account record. Most calls are asynchronous, and their results are
 * handed to the listener on the account's worker. getHistoryTx pages through history with a server
 * fingerprint carried in AccountStatus. broadcastTxSync is the one blocking call.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppResult;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.BlockchainEventListener;
import com.evrevia.core.wallet.families.tron.TronAccountInfo;
import com.evrevia.core.wallet.families.tron.TronAccountInfoRequest;
import com.evrevia.core.wallet.families.tron.TronAddress;
import com.evrevia.core.wallet.families.tron.TronBlockHeader;
import com.evrevia.core.wallet.families.tron.TronBlockInfo;
import com.evrevia.core.wallet.families.tron.TronBroadcastTx;
import com.evrevia.core.wallet.families.tron.TronBroadcastTxResult;
import com.evrevia.core.wallet.families.tron.TronTransaction;
import com.evrevia.core.wallet.families.tron.TronTransactionInfo;
import com.evrevia.core.wallet.families.tron.TronTransactionJson;
import com.evrevia.core.wallet.families.tron.TronTransactionList;
import com.evrevia.core.wallet.families.tron.TronUtils;
import com.evrevia.core.wallet.families.tron.TronWallet;
import com.evrevia.stratumj.ServerAddress;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class TronServerClient extends AbstractPollServerClient<TronWallet, TronTransaction, TronAddress> {
    private static final Logger log = LoggerFactory.getLogger(TronServerClient.class);
    /**
     * Null until setupNetworkClient runs, so getHeight and getBalance do nothing before then.
     */
    private TronApi tronApi;

    public TronServerClient(String type, CoinAddress coin, ConnectivityHelper connectivityHelper) {
        super(type, coin, connectivityHelper);
    }

    public TronServerClient(String type, CoinAddress coin, ConnectivityHelper connectivityHelper, TronWallet account) {
        super(type, coin, connectivityHelper, account);
    }

    /**
     * Builds a Retrofit proxy for serviceClass that decodes JSON bodies with Jackson and sends
     * requests through the given OkHttp client; Retrofit rejects a base URL whose path does not
     * end in a slash.
     */
    public <S> S createService(OkHttpClient client, Class<S> serviceClass, String url) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(
                JacksonConverterFactory.create()).baseUrl(url);

        retrofitBuilder.client(client);
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(serviceClass);
    }

    @Override
    protected void setupNetworkClient(ServerAddress coinServerAddress) {
        // The superclass setup runs before the URL is derived and the API object is replaced.
        super.setupNetworkClient(coinServerAddress);
        String serverAddr = createServerUrl(coinServerAddress);
        // The 20-second ping interval only applies to connections that support pings, such as
        // HTTP/2 or web sockets.
        OkHttpClient client = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
        tronApi = createService(client, TronApi.class, serverAddr);

        // Poller that syncs the block height and the account balance
        mPoller = () -> {
            log.info("{} network poller", mAccount.getName());
            // Both requests are enqueued, so the block and balance responses can arrive in either
            // order.
            getHeight();
            getBalance();
        };
    }

    /**
     * Requests the chain's current block and reports its header as a new block; a missing body or
     * header reports nothing.
     */
    public void getHeight() {
        if (tronApi != null) {
            Call<TronBlockInfo> blockInfo = tronApi.getNowBlock();
            blockInfo.enqueue(new Callback<TronBlockInfo>() {
                @Override
                public void onResponse(Call<TronBlockInfo> call, Response<TronBlockInfo> response) {
                    TronBlockInfo tronBlockInfo = response.body();
                    if (tronBlockInfo != null) {
                        TronBlockHeader blockHeader = tronBlockInfo.getBlockHeader();
                        if (blockHeader != null) {
                            // Wraps the Tron header with this client's type string so the listener
                            // receives the shared BlockHeader form.
                            BlockHeader header = new BlockHeader(type, blockHeader);
                            // The listener runs on the account's worker rather than on the
                            // Retrofit callback thread.
                            mAccount.getWorker().execute(() -> mListener.onNewBlock(header));
                        }
                    }
                }

                @Override
                public void onFailure(Call<TronBlockInfo> call, Throwable throwable) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Looks up the account by address and reports its status; only the first entry of the returned
     * data list is used.
     */
    public void getBalance() {
        if (tronApi != null) {
            Call<TronAccountInfoRequest> info = tronApi.getAccountInfoByAddress(mAddress.toString(), null);
            info.enqueue(new Callback<TronAccountInfoRequest>() {
                @Override
                public void onResponse(Call<TronAccountInfoRequest> call, Response<TronAccountInfoRequest> response) {
                    TronAccountInfoRequest tronInfoRequest = response.body();
                    // Starts with a null status string, so an empty or missing response still
                    // yields a status, just without account info.
                    AccountStatus addressStatus = new AccountStatus(null);
                    if (tronInfoRequest != null
                            && tronInfoRequest.getData() != null
                            && tronInfoRequest.getData().size() > 0) {
                        TronAccountInfo tronInfo = tronInfoRequest.getData().get(0);
                        if (tronInfo != null) {
                            addressStatus.setAccountInfo(tronInfo);
                        }
                    }
                    // Runs whether or not account info was found; for example, a body with an
                    // empty data list reports a status with no account info.
                    mAccount.getWorker().execute(() -> mListener.onAccountStatusUpdate(addressStatus));
                }

                @Override
                public void onFailure(Call<TronAccountInfoRequest> call, Throwable throwable) {
                    log.error("error fetching account info");
                    // A failed balance request counts as a lost connection, unlike a failed block
                    // request.
                    onNetworkClientDisconnected();
                }
            });
        }
    }

    @Override
    public void getHistoryTx(AccountStatus status, AccountBlockchainEventListener<TronTransaction> listener) {
        try {
            String fingerprint = status.getStatus();
            log.info("status " + fingerprint + " fingerprint");

            Call<TronTransactionList> result = tronApi.getTransactionsByAccountAddress(mAddress.toString(), null,
                    null, null, null,
                    null, fingerprint,
                    "timestamp,asc", null, null);
            result.enqueue(new Callback<TronTransactionList>() {
                @Override
                public void onResponse(Call<TronTransactionList> call, Response<TronTransactionList> response) {
                    // A response with no body, or a failed call, never reaches the listener.
                    if (response.body() != null) {
                        List<TronTransaction> historyTxes = new ArrayList<>();
                        for (TronTransactionJson tx : response.body().getData()) {
                            historyTxes.add(new TronTransaction(mAccount, tx));
                        }
                        // The response's fingerprint becomes the cursor for the following request.
                        AccountStatus newStatus = new AccountStatus(response.body().getMeta().getFingerprint());
                        listener.onTransactionHistory(historyTxes, newStatus);

                    }
                }

                @Override
                public void onFailure(Call<TronTransactionList> call, Throwable throwable) {
                    log.error("error fetching transaction history");
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or enqueuing the call, not errors from the
            // request itself.
            log.info("error fetching transaction tx", e);
        }
    }

    @Override
    public AppResult<TronTransaction> broadcastTxSync(TronTransaction tx) {
        try {
            JSONObject txJson = TronUtils.printTransactionToJSON(tx.getOriginalTx(), false, false);
            if (isActivelyConnected()) {
                log.info("broadcasting tron tx {}", txJson.toString());
                ObjectMapper mapper = new ObjectMapper();
                // Re-reads the org.json text with Jackson so Retrofit's Jackson converter can send
                // it as the request body.
                TronBroadcastTx tronBroadcastTx = mapper.readValue(txJson.toString(), TronBroadcastTx.class);

                Call<TronBroadcastTxResult> result = tronApi.broadcastTx(tronBroadcastTx);
                Response<TronBroadcastTxResult> executionResult = result.execute();

                if (executionResult.body() != null && executionResult.body().getResult() != null) {
                    return new AppResult<>(tx);
                } else {
                    return new AppResult<>(false);
                }
            }
        } catch (JSONException | IOException e) {
            log.error("error broadcasting tx", e);
            return new AppResult<>(false);
        }
        // Reached when isActivelyConnected is false, so nothing is sent.
        return new AppResult<>(false);
    }

    /**
     * Fetches the on-chain info for the transaction's hash, attaches it to the transaction and
     * reports the update to the listener; a missing body or a failure only logs.
     */
    public void getTransactionInfo(TronTransaction transaction, BlockchainEventListener listener) {
        log.info("request tx info for {}", transaction.getHashAsString());
        Call<TronTransactionInfo> txInfo = tronApi.getTransactionInfo(transaction.getHashAsString());
        txInfo.enqueue(new Callback<TronTransactionInfo>() {
            @Override
            public void onResponse(Call<TronTransactionInfo> call, Response<TronTransactionInfo> response) {
                TronTransactionInfo info = response.body();
                if (info != null) {
                    transaction.setTronTransactionInfo(info);
                    listener.onTransactionUpdate(transaction, null);
                }
            }

            @Override
            public void onFailure(Call<TronTransactionInfo> call, Throwable throwable) {
                log.info("failed to fetch tx info for {}", transaction.getHashAsString());
            }
        });
    }
}
