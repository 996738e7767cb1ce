/*
 * Wraps one Nitrite database holding an EthContract repository and a properties collection of
 * key/value documents. The constructor ensures a unique index on contract address and on property
 * key. Contracts are upserted by address and coin type, and properties are read with a fallback
 * default or upserted by key.
 */
package com.evrevia.core.database;

import com.evrevia.core.wallet.families.ethereum.EthContract;

import org.dizitart.no2.Document;
import org.dizitart.no2.IndexOptions;
import org.dizitart.no2.IndexType;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.NitriteCollection;
import org.dizitart.no2.filters.Filters;
import org.dizitart.no2.objects.ObjectFilter;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;

public class CoreDatabaseEthContracts {

    private final Nitrite mDatabase;
    private final ObjectRepository<EthContract> mContractsRepository;
    private final NitriteCollection mPropertiesCollection;

    public CoreDatabaseEthContracts(Nitrite database) {
        mDatabase = database;

        synchronized (this) {
            mContractsRepository = mDatabase.getRepository(EthContract.class);
            // Index is added only when neither present nor being built, so reopening the same
            // database does not recreate it.
            if (!mContractsRepository.hasIndex("address") && !mContractsRepository.isIndexing("address")) {
                // Unique on address alone, so one address can be stored only once whatever its
                // coin type.
                mContractsRepository.createIndex("address", IndexOptions.indexOptions(IndexType.Unique, false));
            }

            mPropertiesCollection = mDatabase.getCollection("properties");
            if (!mPropertiesCollection.hasIndex("key") && !mPropertiesCollection.isIndexing("key")) {
                mPropertiesCollection.createIndex("key", IndexOptions.indexOptions(IndexType.Unique, false));
            }
        }
    }

    public Nitrite getDb() {
        return mDatabase;
    }

    public ObjectRepository<EthContract> getContractRepository() {
        return mContractsRepository;
    }

    public NitriteCollection getPropertiesCollection() {
        return mPropertiesCollection;
    }

    public void updateContract(EthContract contract) {
        ObjectFilter filter = ObjectFilters.and(
                ObjectFilters.eq("address", contract.getContractAddress()),
                ObjectFilters.eq("type", contract.getCoinType().getId()));

        // With upsert true, a contract matching no stored address-and-type pair is inserted as a
        // new entry.
        mContractsRepository.update(filter, contract, true);
    }

    public <T> T getProperty(String key, Class<T> className, T defaultValue) {
        // Falls back to defaultValue only when no document has this key; an existing document
        // returns its value read as className.
        Document document = mPropertiesCollection.find(Filters.eq("key", key)).firstOrDefault();
        if (document != null) {
            return document.get("value", className);
        }
        return defaultValue;
    }

    public void setProperty(String key, Object value) {
        // Reusing the found document keeps its identity, so update replaces it; a new document is
        // inserted through upsert.
        Document doc = mPropertiesCollection.find(Filters.eq("key", key)).firstOrDefault();
        if (doc == null) {
            doc = Document.createDocument("key", key);
        }
        doc.put("value", value);
        mPropertiesCollection.update(doc, true /*upsert*/);
    }
}
