/*
 * Persists wallet preferences in AppConfig namespaces: global SegWit enforcement and sort order
 * under "wallet_config", per-output labels and do-not-spend flags in one namespace per account,
 * and a user-chosen trusted server in one namespace per coin type. Per-account and per-coin
 * namespaces are fetched lazily and cached by id. Both output settings share one document stored
 * under "output_" plus the output's unique id, and each setter reads it, changes one field and
 * writes it back. Readers return false or null when the document or field is absent.
 */
package com.evrevia.core;

import com.evrevia.app.AppConfig;
import com.evrevia.app.AppConfigNamespace;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.UnspentOutput;
import com.evrevia.stratumj.ServerAddress;

import java.util.concurrent.ConcurrentHashMap;

import org.dizitart.no2.Document;

public class WalletConfig {

    public static final String KEY_SEGWIT_ENFORCE = "segwitEnforce";
    public static final String KEY_WALLET_SORT = "walletSort";

    // Bitcoin output keys
    public static final String KEY_OUTPUT_LABEL = "label";
    public static final String KEY_OUTPUT_IS_DO_NOT_SPEND = "isDoNotSpend";

    // User trusted node keys
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";

    private static WalletConfig mInstance;

    private final AppConfigNamespace mConfig;

    /**
     * Namespaces per account id, named "wallet_config_" plus the id, filled on first use by
     * getAccountConfig.
     */
    private final ConcurrentHashMap<String, AppConfigNamespace> mAccountsConfig =
            new ConcurrentHashMap<>();

    /**
     * Namespaces per coin type id, each holding that coin's trusted-node document keyed by the
     * coin id.
     */
    private final ConcurrentHashMap<String, AppConfigNamespace> mCoinTypeConfig =
            new ConcurrentHashMap<>();

    private static final String CONFIG_WALLET_CONFIG_NAMESPACE = "wallet_config";

    public enum WalletSortType {
        NONE,
        ALPHABETICAL_ASC,
        ALPHABETICAL_DESC,
        AMOUNT_ASC,
        AMOUNT_DESC;

        private final static WalletSortType[] internal = WalletSortType.values();

        /**
         * Maps a stored ordinal back to a sort type; values at or beyond the count fall back to
         * NONE, e.g. 3 gives AMOUNT_ASC and 9 gives NONE.
         */
        public static WalletSortType fromInteger(int x) {
            return x < internal.length ? internal[x] : internal[0];
        }
    }

    /**
     * Singleton getter. Creates a new instance if the instance is not yet created.
     *
     * @return The singleton WalletConfig-instance
     */
    public static synchronized WalletConfig getInstance() {
        if (mInstance == null) {
            mInstance = new WalletConfig();
        }

        return mInstance;
    }

    /**
     * Drops the singleton so the next getInstance call creates a new one; its cached namespaces go
     * with it.
     */
    public static void deinit() {
        if (mInstance != null) {

        }
        mInstance = null;
    }

    private WalletConfig() {
        mConfig = AppConfig.getInstance().getNamespace(CONFIG_WALLET_CONFIG_NAMESPACE);
    }

    /**
     * Looks up the namespace by account id, requesting it from AppConfig and caching it only on
     * the first call for that id.
     */
    private AppConfigNamespace getAccountConfig(WalletAccount account) {
        String accountId = account.getId();

        if (!mAccountsConfig.containsKey(accountId)) {
            mAccountsConfig.put(
                accountId,
                AppConfig.getInstance().getNamespace(CONFIG_WALLET_CONFIG_NAMESPACE + "_" + accountId)
            );
        }

        return mAccountsConfig.get(accountId);
    }

    private AppConfigNamespace getCoinTypeConfig(CoinType coinType) {
        String coinTypeId = coinType.getId();

        if (!mCoinTypeConfig.containsKey(coinTypeId)) {
            mCoinTypeConfig.put(
                    coinTypeId,
                    AppConfig.getInstance().getNamespace(CONFIG_WALLET_CONFIG_NAMESPACE + "_" + coinTypeId)
            );
        }

        return mCoinTypeConfig.get(coinTypeId);
    }

    /**
     * Ignores the account and returns the global flag.
     */
    public boolean isSegWitEnforced(WalletAccount account) {
        return isSegWitEnforced();
    }

    public boolean isSegWitEnforced() {
        // Defaults to enforced when nothing has been stored.
        return mConfig.getBoolean(KEY_SEGWIT_ENFORCE, true);
    }

    public void setSegWitEnforced(boolean enforce) {
        mConfig.putBoolean(KEY_SEGWIT_ENFORCE, enforce);
    }

    public WalletSortType getWalletSortType() {
        // Stored as the enum ordinal by setWalletSortType; a missing value reads as 0, which is
        // NONE.
        return WalletSortType.fromInteger(mConfig.getInt(KEY_WALLET_SORT, 0));
    }

    public void setWalletSortType(WalletSortType type) {
        mConfig.putInt(KEY_WALLET_SORT, type.ordinal());
    }

    private String keyForOutput(UnspentOutput output) {
        return "output_" + output.getUniqueId();
    }

    public void setOutputDoNotSpend(WalletAccount account, UnspentOutput output, boolean isDoNotSpend) {
        AppConfigNamespace config = getAccountConfig(account);

        String key = keyForOutput(output);
        // The getDocument call here passes true and uses the result without a null check, whereas
        // the readers pass false and test for null.
        Document document = config.getDocument(key, true);

        document.put(KEY_OUTPUT_IS_DO_NOT_SPEND, isDoNotSpend);
        config.putDocument(key, document);
    }

    public boolean isOutputDoNotSpend(WalletAccount account, UnspentOutput output) {
        AppConfigNamespace config = getAccountConfig(account);

        String key = keyForOutput(output);
        Document document = config.getDocument(key, false);

        // A missing document, a missing field, or a get that throws all yield false.
        if (document != null && document.containsKey(KEY_OUTPUT_IS_DO_NOT_SPEND)) {
            try {
                return document.get(KEY_OUTPUT_IS_DO_NOT_SPEND, Boolean.class);
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    public void setOutputLabel(WalletAccount account, UnspentOutput output, String label) {
        AppConfigNamespace config = getAccountConfig(account);

        String key = keyForOutput(output);
        Document document = config.getDocument(key, true);

        // Null and empty labels both store an explicit null, so the key stays present and
        // getOutputLabel then returns null.
        if (label != null && !label.isEmpty()) {
            document.put(KEY_OUTPUT_LABEL, label);
        } else {
            document.put(KEY_OUTPUT_LABEL, (String)null);
        }

        config.putDocument(key, document);
    }

    public String getOutputLabel(WalletAccount account, UnspentOutput output) {
        AppConfigNamespace config = getAccountConfig(account);

        String key = keyForOutput(output);
        Document document = config.getDocument(key, false);

        if (document != null && document.containsKey(KEY_OUTPUT_LABEL)) {
            try {
                return document.get(KEY_OUTPUT_LABEL, String.class);
            } catch (Exception e) {
                return null;
            }
        }

        return null;

    }

    public boolean hasUserTrustedNode(CoinType coinType) {
        // The trusted node is stored under the coin id inside that coin's own namespace, so
        // existence is checked by that key.
        return getCoinTypeConfig(coinType).exists(coinType.getId());
    }

    public void removeUserTrustedNode(CoinType coinType) {
        getCoinTypeConfig(coinType).remove(coinType.getId());
    }

    public ServerAddress getUserTrustedNode(CoinType coinType) {
        AppConfigNamespace config = getCoinTypeConfig(coinType);

        Document document = config.getDocument(coinType.getId(), false);
        if (document != null) {
            // Reads back the host and port fields written by setUserTrustedNode.
            String host = document.get(KEY_HOST, String.class);
            int port = document.get(KEY_PORT, Integer.class);
            return new ServerAddress(host, port, true);
        }

        return null;
    }

    public void setUserTrustedNode(CoinType coinType, String host, int port) {
        AppConfigNamespace config = getCoinTypeConfig(coinType);
        // Replaces host and port in the coin's document and writes it back under the coin id,
        // overwriting any earlier node.
        Document document = config.getDocument(coinType.getId(), true);

        document.put(KEY_HOST, host);
        document.put(KEY_PORT, port);
        config.putDocument(coinType.getId(), document);
    }
}
