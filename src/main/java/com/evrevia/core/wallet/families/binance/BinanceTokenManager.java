/*
 * Tracks the DEX tokens for one parent coin type. At construction, stored tokens are read from a
 * local document collection and registered with CoinID; a background task then fetches the remote
 * list, stores tokens not seen before and registers them too. Lookups by asset symbol read the
 * same collection and return a newly built token type. getInstance caches one manager per coin id.
 */
package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.BinanceDexApiClientFactory;
import com.binance.dex.api.client.BinanceDexApiRestClient;
import com.binance.dex.api.client.domain.Token;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.AssetManager;

import java.util.Iterator;
import java.util.List;

import org.dizitart.no2.Document;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinanceTokenManager extends AssetManager {
    private static final Logger log = LoggerFactory.getLogger(BinanceTokenManager.class);
    /**
     * This is the default REST endpoint; init lets the system property evrevia.binance.dex.url
     * override it.
     */
    private static final String BASE_URL = "https://dex.binance.org";

    private BinanceDexApiRestClient client;
    private NitriteCollection mAssetList;

    /**
     * Construction runs init, so creating a manager reads the collection and queues a network
     * fetch.
     */
    public BinanceTokenManager(CoinType coinType) {
        super(coinType);
        init();
    }

    /**
     * Synchronized, so concurrent callers asking for one coin id get the same cached manager.
     */
    public static synchronized BinanceTokenManager getInstance(CoinType coinType) {
        if (!sInstance.containsKey(coinType.getId())) {
            sInstance.put(coinType.getId(), new BinanceTokenManager(coinType));
        }
        return (BinanceTokenManager) sInstance.get(coinType.getId());
    }

    public void init() {
        client = BinanceDexApiClientFactory.newInstance().newRestClient(System.getProperty("evrevia.binance.dex.url", BASE_URL));
        mAssetList = mNitrite.getCollection("binanceAssetList");
        log.info("loading binance tokens");
        Iterator<Document> assetIterator = mAssetList.find().iterator();
        while (assetIterator.hasNext()) {
            // Failures are caught per document, so a bad stored record is logged and skipped while
            // the rest still load.
            try {
                Document doc = assetIterator.next();
                Token token = sMapper.asObject(doc, Token.class);
                BinanceToken binanceToken = new BinanceToken(mCoinType, token);
                if (!CoinID.hasCoinType(binanceToken.getId())){
                    CoinID.addCoinType(binanceToken);
                }
            } catch (Exception e) {
                log.error("error loading binance token", e);
            }
        }
        sExecutor.execute(() -> {
            log.info("fetching binance tokens");
            // The fingerprint comes from a stored property, defaults to 1000 and is passed to the
            // fetch unchanged.
            Integer fingerprint = getProperty("assetFingerprint", Integer.class, 1000);
            fetchBinanceTokens(fingerprint);
        });
    }

    /**
     * Inserts only tokens whose symbol is not yet stored. Any exception, including one from the
     * request, ends the whole pass and is only logged, and tokens inserted before it stay stored.
     */
    public void fetchBinanceTokens(Integer fingerprint) {
        log.info("requesting asset paged list with fingerprint {}", fingerprint);
        try {
            List<Token> tokens = client.getTokens(fingerprint);
            for (Token token:tokens) {
                BinanceToken binanceToken = new BinanceToken(mCoinType, token);
                if (mAssetList.find(Filters.eq("symbol", token.getSymbol())).size() == 0) {
                    mAssetList.insert(sMapper.asDocument(token));
                    if (!CoinID.hasCoinType(binanceToken.getId())){
                        CoinID.addCoinType(binanceToken);
                    }
                }
            }
        } catch (Exception e) {
            log.error("error fetching binance tokens", e);
        }
    }

    /**
     * Matches the stored symbol exactly and returns null when none is stored or on any error. Each
     * hit builds a new BinanceToken and registers it with CoinID if its id is new.
     */
    public CoinType getTokenByAssetSymbol(String capitalAssetSymbol) {
        try {
            if (mAssetList.find(Filters.eq("symbol", capitalAssetSymbol)).size() == 0) {
                return null;
            }
            Document doc = mAssetList.find(Filters.eq("symbol", capitalAssetSymbol)).firstOrDefault();
            Token token = sMapper.asObject(doc, Token.class);
            BinanceToken binanceToken = new BinanceToken(mCoinType, token);
            if (!CoinID.hasCoinType(binanceToken.getId())){
                CoinID.addCoinType(binanceToken);
            }
            return binanceToken;
        } catch (Exception e) {
            return null;
        }
    }


}
