/*
 * Holds process-wide settings in mutable static fields and keeps application configuration in the
 * Nitrite configuration database obtained from CoreDatabase. A lazily created singleton opens that
 * database once and hands out AppConfigNamespace wrappers, each bound to the Nitrite collection
 * named after its namespace, so callers read and write key/value pairs per namespace. The
 * application namespace is bound in the constructor and stores the installation id.
 */
package com.evrevia.app;

import com.evrevia.core.database.CoreDatabase;

import java.io.File;
import java.net.URI;
import java.util.UUID;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;

public class AppConfig {
    /**
     * These static fields are plain mutable globals; nothing in this class reads or writes them,
     * so their values depend entirely on whatever code sets them.
     */
    public static boolean DEVELOP = false;
    public static URI WalletFileOldUri = null;
    public static URI WalletDBOldUri = null;
    public static URI TXCacheFolderOldUri = null;
    public static File WalletsDir = null;
    public static File WalletsDBDir = null;
    public static File CacheDir = null;
    public static int ClientVersion = 0;
    public static String ClientVersionAndId = null;
    public static boolean LoadWalletAsync = true;

    // config stuff
    final static String KEY = "key";
    /**
     * Together with KEY, this names the two fields every AppConfigNamespace document uses: KEY
     * holds the lookup key, which has a unique index, and VALUE holds the stored payload.
     */
    final static String VALUE = "value";
    private static final String CONFIG_APPLICATION = "application";
    static final String APP_KEY_INSTALLATION_ID = "installation_id";

    private static AppConfig mInstance;

    private final Nitrite mNitrite;

    private final AppConfigNamespace mApplicationConfig;

    /**
     * The first call runs the constructor, which opens the configuration database, so CoreDatabase
     * must be usable before this is called.
     */
    public static AppConfig getInstance() {
        if (mInstance == null) {
            mInstance = new AppConfig();
        }
        return mInstance;
    }

    /**
     * Drops the cached instance, so the next getInstance call builds a new one over whatever
     * database CoreDatabase returns at that time.
     */
    public static synchronized void deinit() {
        if (mInstance != null) {
        }
        mInstance = null;
    }

    private AppConfig() {
        mNitrite = CoreDatabase.getInstance().getDatabaseForConfiguration();
        mApplicationConfig = getNamespace(CONFIG_APPLICATION);
    }

    /**
     * Empties every collection in the configuration database, across all namespaces, but does not
     * drop the collections themselves.
     */
    public void removeAll() {
        for (String name : mNitrite.listCollectionNames()) {
            NitriteCollection collection = mNitrite.getCollection(name);
            collection.remove(Filters.ALL);
        }
    }

    /**
     * Each call builds a new wrapper, and that wrapper's constructor creates the unique key index
     * if the collection lacks one.
     */
    public AppConfigNamespace getNamespace(String namespace) {
        return new AppConfigNamespace(mNitrite.getCollection(namespace));
    }

    /**
     * A random UUID is generated and stored on the first call, so later calls and later runs
     * return the same id; the default passed to getString applies only if the lookup finds nothing
     * or throws.
     */
    public String getInstallationId() {
        if (!mApplicationConfig.exists(APP_KEY_INSTALLATION_ID)) {
            mApplicationConfig.putString(APP_KEY_INSTALLATION_ID, UUID.randomUUID().toString());
        }
        return mApplicationConfig.getString(APP_KEY_INSTALLATION_ID, "00000000-0000-0000-0000-000000000000");
    }

}
