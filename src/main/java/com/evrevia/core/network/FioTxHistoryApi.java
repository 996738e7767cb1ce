/*
 * Retrofit definition of the FIO history node calls. Both getActions overloads post to the same
 * path and differ only in the request body type. Java picks the overload from the argument at
 * compile time: one body type asks for the actions count, the other for a range of actions.
 */
package com.evrevia.core.network;

import com.evrevia.core.wallet.families.fio.pojos.FioAction;
import com.evrevia.core.wallet.families.fio.pojos.FioTransactionJson;
import com.evrevia.core.wallet.families.fio.pojos.request.FioActionsRequest;
import com.evrevia.core.wallet.families.fio.pojos.request.FioTotalActionsCountRequest;
import com.evrevia.core.wallet.families.fio.pojos.request.FioTransactionRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FioTxHistoryApi {

    @POST("/v1/history/get_actions")
    Call<FioAction> getActions(@Body FioActionsRequest fioActionsRequest);

    /**
     * This body form is used only to learn the last action sequence number, which then sets the
     * range for the full fetch.
     */
    @POST("/v1/history/get_actions")
    Call<FioAction> getActions(@Body FioTotalActionsCountRequest fioTotalActionsCountRequest);

    @POST("/v1/history/get_transaction")
    Call<FioTransactionJson> getTransaction(@Body FioTransactionRequest fioTransactionRequest);
}
