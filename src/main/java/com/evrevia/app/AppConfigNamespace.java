/*
 * Wraps one Nitrite collection as a typed key/value store, where each entry is a document with a
 * uniquely indexed key field and a value field, using the field names from AppConfig. Writers look
 * up the existing document for the key or start a fresh one, set the value and upsert it, so a
 * repeated put overwrites the entry instead of duplicating it. Readers find the document by key
 * and return its value as the requested type; they log and fall back to the default when the
 * lookup or the conversion throws.
 */
package com.evrevia.app;

import org.dizitart.no2.Document;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.KeyValuePair;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfigNamespace {

    private static final Logger log = LoggerFactory.getLogger(AppConfigNamespace.class);

    private NitriteCollection mCollection;

    public AppConfigNamespace(NitriteCollection collection) {
        super();
        synchronized (this) {
            mCollection = collection;
            if (!mCollection.hasIndex(AppConfig.KEY) && !mCollection.isIndexing(AppConfig.KEY)) {
                // The unique index allows at most one document per key; the check on isIndexing
                // avoids starting a second build while one is already running.
                mCollection.createIndex(AppConfig.KEY, IndexOptions.indexOptions(IndexType.Unique, false));
            }
        }
    }

    /**
     * Returning the stored document when there is one keeps its NitriteId, so the upsert replaces
     * that record; otherwise the new document holds only the key.
     */
    private Document createDocument(String key) {
        Document doc = findDocument(key);
        return doc != null ? doc : Document.createDocument(AppConfig.KEY, key);
    }

    private Document findDocument(String key) {
        return mCollection.find(Filters.eq(AppConfig.KEY, key)).firstOrDefault();
    }

    private void updateDocument(Document doc) {
        // The true flag makes this an upsert: a document that was found is updated in place, and a
        // new one is inserted.
        mCollection.update(doc, true);
    }

    public AppConfigNamespace putString(String key, String value) {
        Document doc = createDocument(key).put(AppConfig.VALUE, value);
        updateDocument(doc);
        return this;
    }

    public AppConfigNamespace putInt(String key, int value) {
        Document doc = createDocument(key).put(AppConfig.VALUE, value);
        updateDocument(doc);
        return this;
    }

    public AppConfigNamespace putLong(String key, long value) {
        Document doc = createDocument(key).put(AppConfig.VALUE, value);
        updateDocument(doc);
        return this;
    }

    public AppConfigNamespace putBoolean(String key, boolean value) {
        Document doc = createDocument(key).put(AppConfig.VALUE, value);
        updateDocument(doc);
        return this;
    }

    /**
     * Copies every field of originalDoc except the key field, so the entry's key cannot be changed
     * through the copy; fields already stored but absent from originalDoc are kept.
     */
    public AppConfigNamespace putDocument(String key, Document originalDoc) {
        Document doc = createDocument(key);
        for (KeyValuePair keyValuePair : originalDoc) {
            if (!AppConfig.KEY.equals(keyValuePair.getKey())) {
                doc.put(keyValuePair.getKey(), keyValuePair.getValue());
            }
        }
        updateDocument(doc);
        return this;
    }

    public Document getDocument(String key) {
        return getDocument(key, false);
    }

    /**
     * With defaultEmptyDocument true, a missing key yields an unsaved document that contains only
     * the key; an error is logged and gives null in either mode.
     */
    public Document getDocument(String key, boolean defaultEmptyDocument) {
        try {
            Document doc = findDocument(key);
            if (doc != null) {
                return doc;
            }
            return defaultEmptyDocument ? Document.createDocument(AppConfig.KEY, key) : null;
        } catch (Exception e) {
            log.error("Error getting Documents", e);
        }
        return null;
    }

    public String getString(String key, String defaultValue) {
        try {
            Document doc = findDocument(key);
            if (doc == null) {
                return defaultValue;
            }
            return doc.get(AppConfig.VALUE, String.class);
        } catch (Exception e) {
            log.error("Error getting String", e);
        }
        return defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        try {
            Document doc = findDocument(key);
            if (doc == null) {
                return defaultValue;
            }
            // If the document has no value field, the null Integer fails on unboxing, and the
            // catch below then returns defaultValue; getLong behaves the same way.
            return doc.get(AppConfig.VALUE, Integer.class);
        } catch (Exception e) {
            log.error("Error getting Int", e);
        }
        return defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        try {
            Document doc = findDocument(key);
            if (doc == null) {
                return defaultValue;
            }
            return doc.get(AppConfig.VALUE, Long.class);
        } catch (Exception e) {
            log.error("Error getting Long", e);
        }
        return defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Returns a Boolean with no unboxing, so a document that exists but has no value field yields
     * null rather than defaultValue.
     */
    public Boolean getBoolean(String key, boolean defaultValue) {
        try {
            Document doc = findDocument(key);
            if (doc != null) {
                return doc.get(AppConfig.VALUE, Boolean.class);
            }
        } catch (Exception e) {
            log.error("Error getting Boolean", e);
        }
        return defaultValue;
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Unlike the getters, this does not catch lookup errors; they reach the caller.
     */
    public Boolean exists(String key) {
        return findDocument(key) != null;
    }

    /**
     * A missing key is ignored; returns this so calls can be chained.
     */
    public AppConfigNamespace remove(String key) {
        Document doc = findDocument(key);
        if (doc != null) {
            mCollection.remove(doc);
        }
        return this;
    }

    /**
     * Clears only this namespace's collection.
     */
    public void removeAll() {
        mCollection.remove(Filters.ALL);
    }

}
