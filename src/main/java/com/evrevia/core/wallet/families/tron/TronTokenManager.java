/*
 * Keeps a per-coin registry of TRC10 tokens, stored in a Nitrite collection and refreshed from the
 * TronGrid HTTP API. getInstance creates one manager per coin id, and its constructor runs init.
 * init builds the HTTP client and Retrofit service, registers each stored asset as a TRC10Token in
 * CoinID, then schedules fetchTRC10Tokens on the shared executor. That fetch pages through the
 * remote asset list with a fingerprint cursor, storing and registering assets not yet seen. It
 * saves the cursor as a property, so a later start resumes from the last page reached.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.network.TronApi;
import com.evrevia.core.wallet.AssetManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.dizitart.no2.Document;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class TronTokenManager extends AssetManager {

    private static final Logger log = LoggerFactory.getLogger(TronTokenManager.class);

    private static final String BASE_URL = "https://api.trongrid.io";

    private OkHttpClient client;
    private TronApi tronApi;
    private NitriteCollection mAssetList;

    public TronTokenManager(CoinType coinType) {
        super(coinType);
        init();
    }

    /**
     * Lazily creates one manager per coin id in the shared sInstance map; synchronized so two
     * callers cannot both construct one and run init twice.
     */
    public static synchronized TronTokenManager getInstance(CoinType coinType) {
        if(!sInstance.containsKey(coinType.getId()))
            sInstance.put(coinType.getId(), new TronTokenManager(coinType));
        return (TronTokenManager) sInstance.get(coinType.getId());
    }

    public void init() {
        // The client must exist before createService runs, because it is handed to the Retrofit
        // builder there.
        client = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS).build();
        tronApi = createService();

        // load assetList from database and load them as tokens
        mAssetList = mNitrite.getCollection("tronAssetList");

        log.info("loading trc10 tokens");

        // A document that fails to map or register is logged and skipped, so one bad record does
        // not stop the rest from loading; tokens already known to CoinID are left as they are.
        Iterator<Document> assetIterator = mAssetList.find().iterator();
        while (assetIterator.hasNext()) {
            try {
                Document doc = assetIterator.next();
                TronAsset tronAsset = sMapper.asObject(doc, TronAsset.class);
                TRC10Token token = new TRC10Token(mCoinType, tronAsset);
                if (!CoinID.hasCoinType(token.getId()))
                    CoinID.addCoinType(token);
            } catch (Exception e) {
                log.error("error loading trc10 token", e);
            }
        }

        // request updated list
        sExecutor.execute(() -> {
            // Resumes from the saved cursor, or passes null when none has been stored yet.
            String fingerprint = getProperty("assetFingerprint", String.class, null);
            fetchTRC10Tokens(fingerprint);
        });
    }

    /**
     * The base URL can be overridden with the evrevia.trongrid.url system property; otherwise
     * BASE_URL is used.
     */
    public TronApi createService() {
        return new Retrofit.Builder()
                    .addConverterFactory(JacksonConverterFactory.create())
                    .baseUrl(System.getProperty("evrevia.trongrid.url", BASE_URL))
                    .client(client)
                    .build()
                    .create(TronApi.class);
    }


    /**
     * Requests one page of up to 200 assets sorted by id ascending, using the given fingerprint as
     * the page cursor, and handles the reply on Retrofit's callback rather than blocking.
     */
    public void fetchTRC10Tokens(String fingerprint) {
        log.info("requesting asset paged list with fingerprint {}", fingerprint);

        Call<TronAssetList> assetList = tronApi.getAssetsPagedList(
                "id,asc",
                200,
                fingerprint
        );

        assetList.enqueue(new Callback<TronAssetList>() {
            @Override
            public void onResponse(Call<TronAssetList> call, Response<TronAssetList> response) {
                try {
                    log.info("received asset paged list with fingerprint {}", fingerprint);
                    if (response.isSuccessful()) {
                        TronAssetList tronAssetList = response.body();

                        if(tronAssetList.getData() != null) {
                            for (TronAsset asset : tronAssetList.getData()) {
                                // Assets are deduplicated by id against the stored collection, so
                                // repeated pages or restarts never insert the same asset twice.
                                if (mAssetList.find(Filters.eq("id", asset.getId())).size() == 0) {
                                    mAssetList.insert(sMapper.asDocument(asset));
                                    TRC10Token token = new TRC10Token(mCoinType, asset);
                                    if (!CoinID.hasCoinType(token.getId()))
                                        CoinID.addCoinType(token);
                                }
                            }
                            // Paging goes on only while a page is non-empty and carries a
                            // fingerprint. The cursor is saved before the next request, so an
                            // interrupted run resumes there. Each page is requested from inside
                            // the previous page's callback, so pages arrive one after another.
                            if(tronAssetList.getData().size() > 0 && tronAssetList.getMeta().getFingerprint() != null) {
                                setProperty("assetFingerprint", tronAssetList.getMeta().getFingerprint());
                                fetchTRC10Tokens(tronAssetList.getMeta().getFingerprint());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any error while handling a page, including a null body, ends the paging
                    // without saving a newer cursor.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<TronAssetList> call, Throwable throwable) {
                // A network failure is only logged and paging stops here.
                log.error("error fetching trc10 tokens", throwable);
            }
        });
    }
}
