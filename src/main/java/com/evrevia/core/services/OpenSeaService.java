/*
 * Retrofit interface for collectible lookups: each method returns an unexecuted Call whose
 * relative path is resolved against the base URL of the Retrofit instance that builds it. Path
 * parameters fill URL segments, query parameters filter the list endpoints, and responses are
 * converted into the collectible model types.
 */
package com.evrevia.core.services;

import com.evrevia.core.services.collectibles.CollectibleAsset;
import com.evrevia.core.services.collectibles.CollectibleAssets;
import com.evrevia.core.services.collectibles.CollectibleContract;

import java.util.List;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OpenSeaService {
    @GET("v1/asset_contract/{asset_contract_address}")
    Call<CollectibleContract> getContract(@Path("asset_contract_address") String assetContractAddress);

    /**
     * Retrofit leaves a null query parameter out of the URL, so a null owner sends the request
     * with no owner filter.
     */
    @GET("v1/asset_contracts")
    Call<List<CollectibleContract>> getContracts(@Query("owner") @Nullable String ownerAddress);

    @GET("v1/asset/{asset_contract_address}/{token_id}")
    Call<CollectibleAsset> getAsset(@Path("asset_contract_address") String assetContractAddress,
                                    @Path("token_id") String tokenId);

    @GET("v1/assets")
    Call<CollectibleAssets> getAssets(@Query("owner") String ownerAddress,
                                        @Query("asset_contract_address") String assetContractAddress);
}
