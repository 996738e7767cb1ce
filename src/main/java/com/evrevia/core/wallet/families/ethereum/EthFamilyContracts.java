/*
 * Caches, per coin type, the Ethereum-family contracts stored in that family's database, along
 * with the ERC20 tokens built from them. getInstance creates one instance per coin-type id and
 * runs init. init opens the database, loads every stored contract into the in-memory maps, and
 * seeds the bundled default tokens when their version is newer than the recorded one.
 * addOrUpdateContract writes to the database before refreshing both maps.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.database.CoreDatabaseEthContracts;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EthFamilyContracts {
    private static final Logger log = LoggerFactory.getLogger(EthFamilyContracts.class);
    private static volatile ConcurrentHashMap<String, EthFamilyContracts> sInstances =
        new ConcurrentHashMap<>();

    private static final String PROPERTY_CONTRACTS_VERSION = "contracts_version";

    private CoinType mCoinType;

    CoreDatabaseEthContracts mEthContractsDB;

    private ConcurrentHashMap<String, ERC20Token> erc20Tokens
            = new ConcurrentHashMap<>();
    private boolean mapSyncedWithDb = false;

    private ConcurrentHashMap<String, EthContract> contracts
            = new ConcurrentHashMap<>();

    private EthFamilyContracts(CoinType type) {
        mCoinType = type;
    }

    /**
     * The whole method is synchronized, so two threads asking for the same new type cannot both
     * build and init an instance. If init throws, the error is only logged and the
     * half-initialized instance is still cached, so later calls get it back without a retry.
     */
    public static synchronized EthFamilyContracts getInstance(CoinType type) {
        if (sInstances.containsKey(type.getId())) {
            return sInstances.get(type.getId());
        } else {
            EthFamilyContracts newInstance = new EthFamilyContracts(type);
            try {
                newInstance.init();
            } catch (Throwable e) {
                log.info("error initializing contracts for type " + type.getId(), e);
            }

            sInstances.put(type.getId(), newInstance);
            return newInstance;
        }
    }

    private static void deinit() {
        sInstances.clear();
    }

    private void init() throws Exception {
        mEthContractsDB = new CoreDatabaseEthContracts(
                CoreDatabase.getInstance().getDatabaseForFamily(mCoinType)
        );

        // If reading the stored contracts fails, the family database is deleted, reopened empty
        // and read once more. A second failure propagates out of init to getInstance.
        try {
            getContracts(); // it will create the cache
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            log.info("Removing database for {}, corruption detected!", mCoinType.getName());
            CoreDatabase.getInstance().deleteDatabaseForFamily(mCoinType);
            mEthContractsDB = new CoreDatabaseEthContracts(
                    CoreDatabase.getInstance().getDatabaseForFamily(mCoinType)
            );
            getContracts(); // try again, database could have been corrupted (only once!)
        }

        // The version property is written only after every default contract has been stored. If
        // seeding fails midway, the old version stays and the next init seeds again. Entries
        // without "address" are skipped.
        if (updateContracts()) {
            JSONArray array = ERC20DefaultTokens.getERC20DefaultTokens(mCoinType);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (!obj.has("address")) {
                    continue;
                }
                EthContract contract = EthContract.fromJSON(mCoinType, obj);

                addOrUpdateContract(contract);
            }
            mEthContractsDB.setProperty(PROPERTY_CONTRACTS_VERSION, ERC20DefaultTokens.getVersion(mCoinType));
        }
    }

    private boolean updateContracts() {
        Integer defaultVersion = ERC20DefaultTokens.getVersion(mCoinType);
        // A database with no recorded version reads as 0, so a fresh database is seeded whenever
        // the bundled version is above 0.
        Integer dbVersion = mEthContractsDB.getProperty(PROPERTY_CONTRACTS_VERSION, Integer.class, 0);
        if (defaultVersion > dbVersion) {
            return true;
        }

        return false;
    }

    public Collection<EthContract> getContracts() {
        // Loads from the database only on the first call. Later calls return the map's live values
        // view, which also reflects contracts added afterwards.
        if (!mapSyncedWithDb) {
            for (EthContract contract : mEthContractsDB.getContractRepository().find()) {
                createCache(contract);
            }
            mapSyncedWithDb = true;
        }
        return contracts.values();
    }

    public void addOrUpdateContract(EthContract contract) {
        mEthContractsDB.updateContract(contract);
        createCache(contract);
    }

    /**
     * Contracts are keyed by address, so a second contract with the same address replaces the
     * first. For erc20 contracts, the previous token is removed from CoinID before its replacement
     * is built. Conversion failures are logged, and the contract itself stays cached.
     */
    private void createCache(EthContract contract) {
        contracts.put(contract.getContractAddress(), contract);

        // add or update ERC20 token
        if (contract.isContractType("erc20")) {
            try {
                if (erc20Tokens.containsKey(contract.getContractAddress())) {
                    ERC20Token token = erc20Tokens.get(contract.getContractAddress());
                    CoinID.removeCoinType(token);
                }
                ERC20Token t = ERC20Token.getERCToken(contract);
                if (t!= null)
                    erc20Tokens.put(contract.getContractAddress(), t);
                else
                    log.warn("Could not convert to ERC20Token the contract " + contract.getContractAddress());

            } catch (Exception e) {
                log.error("Error while processing ERC20Token", e);
            }
        }
    }

    public EthContract getContract(String address) {
        return contracts.get(address);
    }

    /**
     * Returns the map itself, not a copy.
     */
    public ConcurrentHashMap<String, ERC20Token> getERC20Tokens() {
        return erc20Tokens;
    }
}
