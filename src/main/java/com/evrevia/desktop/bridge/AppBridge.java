/*
 * Exposes small helper calls to a host bridge: console-style logging, a coin's default derivation
 * path, opening fixed external pages by key, and block explorer lookups for transactions. Coin ids
 * are resolved to a CoinType, and subtypes fall back to their parent type when explorers are
 * looked up in CoreConfig. All browser opening goes through the shared EvreviaBridge held in
 * mBridge.
 */
package com.evrevia.desktop.bridge;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;

import org.bitcoinj.crypto.HDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppBridge {
    private static final Logger log = LoggerFactory.getLogger(AppBridge.class);
    static private final String TAG = "WalletConsole: ";
    private final EvreviaBridge mBridge;

    private static AppBridge mInstance = null;

    /**
     * Lazily creates one shared instance; the bridge argument only matters on the first call, and
     * later calls return the existing instance unchanged.
     */
    public static AppBridge getInstance(EvreviaBridge bridge) {
        if (mInstance == null) {
            mInstance = new AppBridge(bridge);
        }
        return mInstance;
    }

    public AppBridge(EvreviaBridge bridge) {
        mBridge = bridge;
    }

    public void info(String message) {
        log.info(TAG + message);
    }

    public void debug(String message) {
        log.debug(TAG + message);
    }

    /**
     * Formats the BIP44 path for account index 0 of the coin's type; any exception while resolving
     * or formatting is printed and null is returned.
     */
    public String defaultDerivationPath(String coinId) {
        try {
            CoinType coinType = CoinID.typeFromId(coinId);
            return HDUtils.formatPath(coinType.getBip44Path(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void openBrowser(String key) {
        String uri = null;
        // Keys are matched exactly; a key with no case leaves uri null, and that null is still
        // handed to openUrlInBrowser.
        switch (key) {
            case "instagram":
                uri = "https://www.instagram.com/example_wallet/";
                break;
            case "medium":
                uri = "https://medium.com/example-wallet";
                break;
            case "facebook":
                uri = "https://www.facebook.com/examplewallet/";
                break;
            case "youtube":
                uri = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/featured";
                break;
            case "github":
                uri = "https://github.com/example-wallet/";
                break;
            case "twitter":
                uri = "https://twitter.com/examplewallet";
                break;
            case "telegram":
                uri = "https://t.me/example_wallet";
                break;
            case "reddit":
                uri = "https://www.reddit.com/r/examplewallet/";
                break;
            case "support":
                uri = "https://support.wallet.example";
                break;
            case "download-update":
                uri = "https://www.wallet.example/downloads/";
                break;
        }
        mBridge.openUrlInBrowser(uri);
    }

    public boolean hasBlockExplorer(String coinId) {
        CoinType coinType = CoinID.typeFromId(coinId);
        if (coinType != null) {
            // A subtype's own type is not checked; its parent type's entry decides, so a subtype
            // answers true whenever its parent has an explorer.
            coinType = coinType.isSubType() ? coinType.getParentType() : coinType;
            return (CoreConfig.COINS_BLOCK_EXPLORERS.containsKey(coinType)) ? true : false;
        }
        return false;
    }

    public boolean openBlockExplorer(String coinId, String txId) {
        CoinType coinType = CoinID.typeFromId(coinId);
        if (coinType != null) {
            coinType = coinType.isSubType() ? coinType.getParentType() : coinType;
            if (CoreConfig.COINS_BLOCK_EXPLORERS.containsKey(coinType)) {
                // The explorer entry is a format string into which txId is substituted by
                // String.format.
                mBridge.openUrlInBrowser(String.format(CoreConfig.COINS_BLOCK_EXPLORERS.get(coinType), txId));
            }
        }
        return false;
    }

}
