/*
 * Declares a Retrofit service for a Tron HTTP node. Each method maps to one endpoint relative to
 * the Retrofit base URL and returns a Call that sends nothing until it is executed or enqueued.
 * Reads cover the current block, transactions, accounts and assets, and one POST submits a
 * prepared transaction.
 */
package com.evrevia.core.network;

import com.evrevia.core.wallet.families.tron.TronAccountInfoRequest;
import com.evrevia.core.wallet.families.tron.TronAssetList;
import com.evrevia.core.wallet.families.tron.TronBlockInfo;
import com.evrevia.core.wallet.families.tron.TronBroadcastTx;
import com.evrevia.core.wallet.families.tron.TronBroadcastTxResult;
import com.evrevia.core.wallet.families.tron.TronTransactionInfo;
import com.evrevia.core.wallet.families.tron.TronTransactionList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TronApi {

    @GET("wallet/getnowblock")
    Call<TronBlockInfo> getNowBlock();

    @GET("event/transaction/{tx_id}")
    Call<Object> getTransaction(@Path(value = "tx_id", encoded = true) String txId);

    @GET("walletsolidity/gettransactioninfobyid")
    Call<TronTransactionInfo> getTransactionInfo(@Query("value") String txId);

    @GET("v1/accounts/{address}")
    Call<TronAccountInfoRequest> getAccountInfoByAddress(
            @Path(value = "address", encoded = true) String address,
            @Query("only_confirmed") Boolean onlyConfirmed);

    @GET("v1/accounts/{address}/transactions")
    Call<TronTransactionList> getTransactionsByAccountAddress(
            @Path(value = "address", encoded = true) String address,
            @Query("only_confirmed") Boolean onlyConfirmed,
            @Query("only_unconfirmed") Boolean onlyUnconfirmed,
            @Query("only_to") Boolean onlyTo,
            @Query("only_from") Boolean onlyFrom,
            @Query("limit") Integer limit,
            @Query("fingerprint") String fingerprint,
            @Query("order_by") String orderBy,
            @Query("min_timestamp") Integer minTimestamp,
            @Query("max_timestamp") Integer maxTimestamp);

    @GET("v1/assets")
    Call<TronAssetList> getAssetsPagedList(
            @Query("order_by") String orderBy,
            @Query("limit") Integer limit,
            @Query("fingerprint") String fingerprint);

    @POST("wallet/broadcasttransaction")
    Call<TronBroadcastTxResult> broadcastTx(@Body TronBroadcastTx broadcastTx);
}
