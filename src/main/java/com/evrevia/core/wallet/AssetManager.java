/*
 * Per-coin-family base that stores simple key/value properties in a Nitrite collection named
 * properties, inside the database CoreDatabase provides for the coin type. The constructor opens
 * the collection and creates a unique index on the key field unless one exists or is being built.
 * getProperty and setProperty then find documents by that key. A shared cached thread pool reports
 * uncaught task exceptions to the crash reporter and the log. A static concurrent map is available
 * for holding instances by string key.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.CoreDatabase;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.dizitart.no2.Document;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;
import org.dizitart.no2.mapper.JacksonMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AssetManager {
    private static final Logger log = LoggerFactory.getLogger(AssetManager.class);
    private final String COLLECTION_PROPERTIES = "properties";
    protected final String KEY_DB_KEY = "key";
    protected final String KEY_DB_VALUE = "value";

    /**
     * Threads are created on demand and reused. Each thread gets an uncaught-exception handler, so
     * a failing task is reported rather than dying unnoticed.
     */
    protected static final Executor sExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);

        thread.setUncaughtExceptionHandler((t, e) -> {
            CrashReporter.getInstance().logException(new Exception(e));
            log.error("Uncaught exception is detected! " + e + " st: " +
                    Arrays.toString(e.getStackTrace()));
        });

        return thread;
    });

    protected final CoinType mCoinType;
    protected static ConcurrentHashMap<String, AssetManager> sInstance
            = new ConcurrentHashMap<>();

    protected static final JacksonMapper sMapper = new JacksonMapper();
    protected final Nitrite mNitrite;
    private final NitriteCollection mNitriteProperties;
    protected AssetManager(CoinType coinType){
        mCoinType = coinType;
        mNitrite = CoreDatabase.getInstance().getDatabaseForFamily(mCoinType);

        synchronized (this) {
            mNitriteProperties = mNitrite.getCollection(COLLECTION_PROPERTIES);
            // Creation is skipped when the index already exists or is still being built, so
            // building a second manager on the same database does not request it twice.
            if (!mNitriteProperties.hasIndex(KEY_DB_KEY) &&
                    !mNitriteProperties.isIndexing(KEY_DB_KEY)) {

                // The unique index keeps at most one document per key, which the firstOrDefault
                // lookups below rely on.
                mNitriteProperties.createIndex(KEY_DB_KEY, IndexOptions.indexOptions(IndexType.Unique, false));
            }
        }
    }

    protected <T> T getProperty(String key, Class<T> className, T defaultValue) {
        Document document = mNitriteProperties.find(Filters.eq(KEY_DB_KEY, key)).firstOrDefault();

        if (document != null) {
            // Document.get converts the stored value to className. defaultValue applies only when
            // no document exists, not when the stored value is null.
            return document.get(KEY_DB_VALUE, className);
        }

        return defaultValue;
    }

    protected void setProperty(String key, Object value) {
        Document doc = mNitriteProperties.find(Filters.eq(KEY_DB_KEY, key)).firstOrDefault();

        // Upsert: an existing document is updated in place; otherwise a new key/value document is
        // inserted.
        if (doc != null) {
            doc.put(KEY_DB_VALUE, value);
            mNitriteProperties.update(doc, true);
        } else {
            mNitriteProperties.insert(Document.createDocument(KEY_DB_KEY, key)
                    .put(KEY_DB_VALUE, value));
        }
    }
}
