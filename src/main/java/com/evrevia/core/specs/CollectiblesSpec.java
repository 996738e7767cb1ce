/*
 * Fetches the wallet's collectible contracts and assets from the OpenSea service. If the caller
 * passes a Retrofit callback, the request runs asynchronously through it; if the callback is null,
 * the request runs synchronously on the calling thread.
 */
package com.evrevia.core.specs;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.network.RetrofitClient;
import com.evrevia.core.services.collectibles.CollectibleAssets;
import com.evrevia.core.services.collectibles.CollectibleContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;

import java.util.List;

import javax.annotation.Nonnull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectiblesSpec implements ServiceSpec {
    @Override
    @Nonnull
    public ServiceSpec.ServiceType getServiceType() {
        return ServiceType.COLLECTIBLES;
    }

    public AppResult<List<CollectibleContract>> getCollectibles(EthFamilyWallet account) {
        // A null callback selects the blocking path.
        return getCollectibles(account, null);
    }

    public AppResult<List<CollectibleContract>> getCollectibles(EthFamilyWallet account, final Callback<List<CollectibleContract>> callback) {
        Call<List<CollectibleContract>> call = RetrofitClient.getOpenSeaService().getContracts(account.getAddress().toString());
        if (callback != null) {
            // In async mode the result only confirms that the request was queued; data or errors
            // arrive later through the callback.
            call.enqueue(callback);
            return new AppResult<>(true);
        } else {
            try {
                // execute blocks the calling thread until a response or a failure.
                Response<List<CollectibleContract>> response = call.execute();
                if (response.isSuccessful()) {
                    return new AppResult<>(response.body());
                } else {
                    // A non-2xx status gives a false result without the error body; network or
                    // parsing exceptions are logged to the crash reporter and wrapped.
                    return new AppResult<>(false);
                }
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                return new AppResult<>(e);
            }
        }
    }

    public AppResult<CollectibleAssets> getAssets(EthFamilyWallet account, String contract) {
        // Blocking variant: the null callback makes the call below run synchronously.
        return getAssets(account, contract, null);
    }

    public AppResult<CollectibleAssets> getAssets(EthFamilyWallet account, String contract, final Callback<CollectibleAssets> callback) {
        // Same two-mode flow as getCollectibles, with assets filtered by owner address and
        // contract.
        Call<CollectibleAssets> call = RetrofitClient.getOpenSeaService().getAssets(account.getAddress().toString(), contract);
        if (callback != null) {
            call.enqueue(callback);
            return new AppResult<>(true);
        } else {
            try {
                Response<CollectibleAssets> response = call.execute();
                if (response.isSuccessful()) {
                    return new AppResult<>(response.body());
                } else {
                    return new AppResult<>(false);
                }
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                return new AppResult<>(e);
            }
        }
    }
}
