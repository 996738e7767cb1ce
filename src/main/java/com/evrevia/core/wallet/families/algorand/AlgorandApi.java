/*
 * Replaces the node client's transaction-listing calls with versions that build the request
 * through the inherited transactionsCall and run it on the shared ApiClient. The blocking pair
 * executes the call and unwraps the response. The asynchronous variant enqueues the call and
 * forwards transfer progress to the caller's callback. In each path the response body is parsed as
 * TransactionList through a Gson type token.
 */
package com.evrevia.core.wallet.families.algorand;

import com.algorand.algosdk.algod.client.ApiCallback;
import com.algorand.algosdk.algod.client.ApiClient;
import com.algorand.algosdk.algod.client.ApiException;
import com.algorand.algosdk.algod.client.ApiResponse;
import com.algorand.algosdk.algod.client.ProgressRequestBody;
import com.algorand.algosdk.algod.client.ProgressResponseBody;
import com.algorand.algosdk.algod.client.api.AlgodApi;
import com.algorand.algosdk.algod.client.model.TransactionList;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;

import java.lang.reflect.Type;
import java.math.BigInteger;

import org.threeten.bp.LocalDate;

public class AlgorandApi extends AlgodApi {
    public AlgorandApi() {}
    public AlgorandApi(ApiClient apiClient) {
        super(apiClient);
    }

    @Override
    public TransactionList transactions(String addr, BigInteger fromRound, BigInteger toRound, LocalDate fromDate, LocalDate toDate, BigInteger max) throws ApiException {
        // Delegates to the WithHttpInfo variant and drops status and headers, returning only the
        // parsed list. An ApiException from the request is not caught here.
        ApiResponse<TransactionList> resp = transactionsWithHttpInfo(addr, fromRound, toRound, fromDate, toDate, max);
        return resp.getData();
    }

    @Override
    public ApiResponse<TransactionList> transactionsWithHttpInfo(String addr, BigInteger fromRound, BigInteger toRound, LocalDate fromDate, LocalDate toDate, BigInteger max) throws ApiException {
        // A blocking call attaches no progress listeners.
        Call call = transactionsCall(addr, fromRound, toRound, fromDate, toDate, max, (ProgressResponseBody.ProgressListener) null, (ProgressRequestBody.ProgressRequestListener) null);
        // The anonymous TypeToken subclass keeps the generic type at runtime, so the client knows
        // to parse the body as TransactionList.
        Type localVarReturnType = new TypeToken<TransactionList>(){}.getType();
        return getApiClient().execute(call, localVarReturnType);
    }

    @Override
    public Call transactionsAsync(final String addr, final BigInteger fromRound, BigInteger toRound, LocalDate fromDate, LocalDate toDate, BigInteger max, final ApiCallback<TransactionList> callback) throws ApiException {
        ProgressResponseBody.ProgressListener progressListener = null;
        ProgressRequestBody.ProgressRequestListener progressRequestListener = null;

        // Listeners are created only when a callback exists. With a null callback the request
        // still runs, but nothing is told about its progress.
        if (callback != null) {
            progressListener = new ProgressResponseBody.ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    callback.onDownloadProgress(bytesRead, contentLength, done);
                }
            };

            progressRequestListener = new ProgressRequestBody.ProgressRequestListener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                    callback.onUploadProgress(bytesWritten, contentLength, done);
                }
            };
        }

        Call call = transactionsCall(addr, fromRound, toRound, fromDate, toDate, max, progressListener, progressRequestListener);
        Type localVarReturnType = new TypeToken<TransactionList>(){}.getType();

        // The result is delivered to the callback rather than returned. The returned Call lets the
        // caller cancel the request.
        getApiClient().executeAsync(call, localVarReturnType, callback);
        return call;
    }
}
