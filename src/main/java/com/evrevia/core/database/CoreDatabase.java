/*
 * Keeps one process-wide set of Nitrite databases stored under AppConfig.WalletsDBDir. initialize
 * must run before getInstance; deinit closes every open handle and drops the instance. Databases
 * open lazily, are cached by file name and are reopened if the cached handle was closed. Shared
 * databases use fixed names; each coin family and each wallet account gets its own file named from
 * the coin id.
 */
package com.evrevia.core.database;

import com.evrevia.app.AppConfig;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.util.FileUtils;
import com.evrevia.core.wallet.WalletAccount;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.fulltext.UniversalTextTokenizer;
import org.dizitart.no2.mapper.NitriteMapper;

public class CoreDatabase {

    public static final String CONFIGURATION_DATABASE_NAME = "config.db";
    public static final String ADDRESS_BOOK_DATABASE_NAME = "address.book.db";
    public static final String EXCHANGE_HISTORY_DATABASE_NAME = "exchange.history.db";
    public static final String FAMILY_DATABASE_NAME = "family.db";
    public static final String TEMP_DATABASE_NAME = "temp";

    /**
     * Created and cleared only under the class lock in initialize and deinit; getInstance reads it
     * without locking.
     */
    private static CoreDatabase mInstance;
    private final File mDbFolder;
    /**
     * Keyed by bare file name, not full path, so files with the same name in different folders
     * share one entry.
     */
    private ConcurrentHashMap<String, Nitrite> mDbHashMap;

    public static synchronized CoreDatabase initialize() {
        if (mInstance == null) {
            mInstance = new CoreDatabase();
        }
        return mInstance;
    }

    public static synchronized void deinit() {
        if (mInstance != null) {
            mInstance.closeAllDatabases();
        }
        mInstance = null;
    }

    public static CoreDatabase getInstance() {
        if (mInstance == null) {
            throw new Error(CoreDatabase.class.getCanonicalName() + " not initialized!");
        }
        return mInstance;
    }

    private CoreDatabase() {
        mDbHashMap = new ConcurrentHashMap<>();
        if (AppConfig.WalletsDBDir == null) {
            throw new Error("AppConfig.WalletsDBUri is null!");
        }
        mDbFolder = FileUtils.createFolderIfNeed(AppConfig.WalletsDBDir);
    }

    private File getDatabaseFile(String filename) {
        return getDatabaseFile(mDbFolder, filename);
    }

    public File getDatabaseFile(WalletAccount walletAccount) {
        // Accounts without their own folder store their database in the temp subfolder of the main
        // folder.
        File dir = walletAccount.getDbFolder() != null ? walletAccount.getDbFolder() : new File(mDbFolder, TEMP_DATABASE_NAME);
        return getDatabaseFile(dir, createAccountDatabaseFilename(walletAccount));
    }

    private File getDatabaseFile(File dir, String filename) {
        return new File(dir, filename);
    }

    private Nitrite getDatabase(String filename) {
        return getDatabase(getDatabaseFile(filename), null);
    }

    private Nitrite getDatabase(File file, NitriteMapper nitriteMapper) {
        // A cached handle is reused only while open; a closed one is replaced below and its entry
        // overwritten.
        if (mDbHashMap.containsKey(file.getName())) {
            Nitrite db = mDbHashMap.get(file.getName());

            if (!db.isClosed()) {
                return db;
            }
        }

        // Parent folders must exist before openOrCreate creates the file.
        FileUtils.createFolderIfNeed(file.getParentFile());
        // Shared databases pass a null mapper here; only wallet-account databases supply one.
        Nitrite db = Nitrite.builder()
                .compressed()
                .filePath(file)
                .textTokenizer(new UniversalTextTokenizer())
                .nitriteMapper(nitriteMapper)
                .openOrCreate();

        mDbHashMap.put(file.getName(), db);
        return db;
    }

    private void closeDatabase(File file) {
        // Removing before closing means the map never keeps a handle after it is closed.
        Nitrite db = mDbHashMap.remove(file.getName());

        if (db != null) {
            db.close();
        }
    }

    private void deleteDatabase(File file) {
        // Close and delete sit in separate try blocks, so a failed close still attempts deletion;
        // failures are reported to CrashReporter, not rethrown.
        try {
            closeDatabase(file);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }

        try {
            file.delete();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    public void closeAllDatabases() {
        // Closes every cached handle, then empties the map so later calls reopen from disk.
        Iterator<Map.Entry<String, Nitrite>> iterator = mDbHashMap.entrySet().iterator();

        while (iterator.hasNext()) {
            iterator.next().getValue().close();
        }

        mDbHashMap.clear();
    }

    public String createAccountDatabaseFilename(WalletAccount account) {
        // Example: coin id btc and short id a1b2 give btc.a1b2.db.
        return account.getCoinType().getId() + "." + account.getIdShort() + ".db";
    }

    public String createFamilyDatabaseFilename(CoinType coinType) {
        // Example: coin id btc gives btc.family.db, placed in the main folder.
        return coinType.getId() + "." + FAMILY_DATABASE_NAME;
    }

    public Nitrite getDatabaseForFamily(CoinType coinType) {
        return getDatabase(createFamilyDatabaseFilename(coinType));
    }

    public Nitrite getDatabaseForWalletAccount(WalletAccount account, NitriteMapper nitriteMapper) {
        return getDatabase(getDatabaseFile(account), nitriteMapper);
    }

    public Nitrite getDatabaseForConfiguration() {
        return getDatabase(CONFIGURATION_DATABASE_NAME);
    }

    public Nitrite getDatabaseForAddressBook() {
        return getDatabase(ADDRESS_BOOK_DATABASE_NAME);
    }

    public Nitrite getDatabaseForExchangeHistory() {
        return getDatabase(EXCHANGE_HISTORY_DATABASE_NAME);
    }

    public void closeDatabase(WalletAccount account) {
        // Only closes the handle; the file stays on disk.
        closeDatabase(getDatabaseFile(account));
    }

    public void deleteDatabaseForWalletAccount(WalletAccount account) {
        deleteDatabase(getDatabaseFile(account));
    }

    public void deleteDatabaseForFamily(CoinType type) {
        deleteDatabase(getDatabaseFile(createFamilyDatabaseFilename(type)));
    }

}
