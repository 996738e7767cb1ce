/*
 * Serves as the single entry point over the wallet core. It is a lazily created singleton that
 * prepares the wallet, database and cache folders, migrates one legacy wallet file into a
 * per-wallet layout, loads every .wallet file into an insertion-ordered map keyed by id, and keeps
 * one wallet as the active one. Most account, balance and transaction queries delegate to that
 * active wallet and return an empty immutable list when there is none. Network syncing follows the
 * shared flag mConnectionStatus: startConnections sets it, stopConnections clears it, and
 * setWallet, createWallet, addCoins and the wallet-initialized callback start connections only
 * while it is set. Two internal listener objects move with the active wallet and relay events to
 * optional external listeners, so callers register once and keep receiving events across wallet
 * switches.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.SecureString;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.FioMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.util.FileUtils;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.WalletConnectivityStatus;
import com.evrevia.core.wallet.WalletEventListener;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.families.fio.FioSdkSingleton;
import com.evrevia.core.wallet.families.fio.FioWallet;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.sponsor.TokenSaleProxy;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.models.FIOAddress;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFIONamesResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.LinuxSecureRandom;
import org.bitcoinj.utils.Threading;
import org.bouncycastle.crypto.params.KeyParameter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the loaded wallets, the active one and the connection flag; the constructor is private, so
 * instances come only from factory().
 */
public class WalletApplication {

    private static final Logger log = LoggerFactory.getLogger(WalletApplication.class);
    /**
     * Created once in the constructor from the cache folder; every connection start, stop, reset
     * and ping in this class goes through it.
     */
    private final Network mNetwork;
    /**
     * Property key under which saveSelectedWallet writes, and setDefaultWallet reads, the id of
     * the last selected wallet in wallets.config.
     */
    public static final String KEY_WALLET_ACTIVE = "active";
    /**
     * Same code string that createWallet puts on its AppException when the recovery phrase yields
     * an id that is already in mWallets.
     */
    public static final String ERR_WALLET_EXISTS = "ERR_WALLET_EXISTS";

    /**
     * Singleton instance: set by factory, cleared by deinit, and returned as it is, possibly null,
     * by getInstance.
     */
    private static WalletApplication self;

    /**
     * These three are assigned by createWalletDirectories, which runs again after wipes so that
     * the folders exist again afterwards.
     */
    private File mWalletsFolder;
    private File mWalletDBFolder;
    private File mCacheDir;

    /**
     * The wallet that account, balance and connection methods act on; it changes through setWallet
     * and is also nulled directly in deleteWallet.
     */
    private Wallet mActiveWallet;
    /**
     * True between startConnections and stopConnections; new wallets, added accounts and finished
     * wallet initialization start syncing only while it is true.
     */
    private Boolean mConnectionStatus = false;
    /**
     * Optional listeners supplied by callers; the internal listeners read these fields at event
     * time and forward to them when non-null.
     */
    private WalletAccountEventListener mExternalWalletAccountEventListener = null;
    private WalletEventListener mExternalWalletEventListener = null;
    private TokenSaleProxy mTokenSaleProxy;
    /**
     * Loaded wallets by id; insertion order makes the fallback default wallet the first one loaded
     * from disk.
     */
    private LinkedHashMap<String, Wallet> mWallets = new LinkedHashMap<>();
    /**
     * Holder that callers set and read; this class never inspects it.
     */
    private AppTransaction mAppTransaction;

    /**
     * Synchronized so that concurrent first calls build only one instance, since the constructor
     * migrates files, initializes the database and loads every wallet.
     */
    public static synchronized WalletApplication factory() {
        if (self == null) self = new WalletApplication();
        return self;
    }

    /**
     * Returns null until factory has run, and again after deinit.
     */
    public static WalletApplication getInstance() {
        return self;
    }

    /**
     * Order matters here: folders exist before migration moves files into them, and wallets are
     * loaded last, after the database and network objects are ready.
     */
    private WalletApplication() {
        if (!GenericUtils.isWindows()) {
            // Reinitialize the secure random number generator
            log.info("Initiating LinuxSecureRandom");
            // Constructing bitcoinj's LinuxSecureRandom registers it as the preferred SecureRandom
            // provider, so the discarded instance is enough.
            new LinuxSecureRandom(); // init proper random number generator
        }
        // Create directories if not already done
        createWalletDirectories();

        // Runs before loadWallets so that a migrated legacy wallet is picked up by the same
        // startup.
        migrateToMultiSeed();
        // installDefaultEventBus throws EventBusException when a default bus already exists, for
        // example after deinit and a new factory call; that case is swallowed and the existing bus
        // stays.
        try {
            EventBus.builder()
                    .logNoSubscriberMessages(false)
                    .sendNoSubscriberEvent(false)
                    .installDefaultEventBus();
        } catch (EventBusException e) {
            // ignore
        }

        // Initialize app database
        CoreDatabase.initialize();

        // Initialize network related objects
        mNetwork = Network.initialize(mCacheDir, ServerClientController.DEFAULT_CONNECTIVITY_HELPER);

        // Run update for app banners
        AppBanners.initialize(AppConfig.ClientVersion, AppConfig.DEVELOP);

        // Load wallet
        loadWallets();
    }

    /**
     * Each folder is created only if missing; an exception is reported, and any fields after the
     * failing step keep their earlier values.
     */
    private void createWalletDirectories() {
        try {
            mWalletsFolder = FileUtils.createFolderIfNeed(AppConfig.WalletsDir);
            mWalletDBFolder = FileUtils.createFolderIfNeed(AppConfig.WalletsDBDir);
            mCacheDir = FileUtils.createFolderIfNeed(AppConfig.CacheDir);
        }catch (Exception e){
            CrashReporter.getInstance().logException(e);
        }
    }

    /**
     * Stops network connections, which also clears mConnectionStatus, and clears EventBus caches;
     * loaded wallets stay in memory.
     */
    public void terminate() {
        stopConnections();
        EventBus.clearCaches();
    }

    /**
     * Synchronized like factory, so a concurrent factory call sees either the old instance or
     * null.
     */
    public static synchronized void deinit() {
        if (self != null)
            self.terminate();
        self = null;
    }

    /**
     * True only when a wallet is active, not merely when wallet files exist on disk.
     */
    public boolean walletExists() {
        return mActiveWallet != null;
    }

    /**
     * Moves a single-wallet layout into the multi-wallet one. The old transaction cache is
     * deleted, coin databases move into a folder named by the short wallet id, and the wallet file
     * is renamed last.
     */
    public void migrateToMultiSeed(){
        //Check if old wallet exists

        if (AppConfig.WalletFileOldUri != null) {
            File oldWallet = new File(AppConfig.WalletFileOldUri);
            if (oldWallet.exists()) {
                try {
                    String walletId = Wallet.getWalletIdOrCreate(oldWallet);
                    // The first 16 characters of the id name both the per-wallet database folder
                    // and the new .wallet file; a shorter id throws, and the outer catch reports
                    // it.
                    String walletIdShort = walletId.substring(0, 16);

                    // A failure to delete the cache is reported, but migration continues.
                    try {
                        FileUtils.deleteRecursive(new File(AppConfig.TXCacheFolderOldUri));
                    }catch (Exception e){
                        CrashReporter.getInstance().logException(e);
                    }

                    // Database moves have their own try, so a failure there still lets the wallet
                    // file move at the end.
                    try {
                        //Move database files
                        FileUtils.replaceFile(new File(AppConfig.WalletDBOldUri), AppConfig.WalletsDBDir);


                        File walletDb = FileUtils.createFolderIfNeed(new File(AppConfig.WalletsDBDir, walletIdShort));
                        File[] dirFiles = AppConfig.WalletsDBDir.listFiles();
                        if (dirFiles != null) {
                            for (File child : dirFiles) {
                                // Names containing .main. or .test. move into the wallet's own
                                // folder unless they mention family or contracts. For example,
                                // a.main.db moves, while a.main.contracts.db is skipped here.
                                if ((child.getName().contains(".main.") || child.getName().contains(".test."))
                                    && !(child.getName().contains("family") || child.getName().contains("contracts"))) {
                                    FileUtils.replaceFile(child, new File(walletDb, child.getName()));
                                }
                                // The skipped contracts file is then renamed inside the shared
                                // folder. For example, a.main.contracts.db becomes
                                // a.main.family.db.
                                if(child.getName().contains("contracts.db")){
                                    FileUtils.replaceFile(child, new File(AppConfig.WalletsDBDir, child.getName().replace("contracts.db", "family.db")));
                                }
                            }
                        }
                    }catch (Exception e){
                        CrashReporter.getInstance().logException(e);
                    }
                    // Once the file is gone from its old location, the exists check skips
                    // migration on later startups.
                    FileUtils.replaceFile(oldWallet, new File(AppConfig.WalletsDir, walletIdShort + ".wallet"));

                }catch (Exception e){
                    CrashReporter.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Each proto is read first so its id can be checked against mWallets before a Wallet is built.
     * A duplicate id is reported instead of loaded, so the first file listed wins, and a broken
     * file is reported without stopping startup.
     */
    private void loadWallets(){
        final File[] dirFiles = mWalletsFolder.listFiles();
        if (dirFiles != null) {
            for (File walletFile : dirFiles) {
                if (walletFile.getName().endsWith(".wallet")) {
                    try {
                        Protos.Wallet walletProto = Wallet.walletProtoFromFile(walletFile);
                        if (!mWallets.containsKey(walletProto.getId())) {

                            Wallet wallet = Wallet.loadFromProto(walletProto, mWalletDBFolder, AppConfig.LoadWalletAsync);
                            // Autosaves back to the same file it was read from, with a delay of 5
                            // in CoreConfig's write-delay unit.
                            wallet.autosaveToFile(walletFile, 5L, CoreConfig.WALLET_WRITE_DELAY_UNIT, null);
                            mWallets.put(wallet.getId(), wallet);
                        } else {
                            CrashReporter.getInstance().logException(new Exception("Wallet with the same id already exists"));
                        }
                    } catch (Exception e) {
                        // Allow to start the app and report exception.
                        CrashReporter.getInstance().logException(e);
                    }
                }
            }
        }
        // Picks the active wallet only after all files are loaded, so the saved id can be found
        // among them.
        setDefaultWallet();
    }

    /**
     * Returns the field itself, so changes made by callers alter this class's state.
     */
    public LinkedHashMap<String, Wallet> getWallets(){
        return mWallets;
    }

    /**
     * Prefers the id stored in wallets.config; a missing file, read error, missing key or unknown
     * id falls back to the first map entry. With no wallets loaded it does nothing, and the active
     * wallet stays as it was.
     */
    private void setDefaultWallet(){
        if(mWallets.size() > 0) {
            Wallet wallet = null;
            try (InputStream input = new FileInputStream(new File(AppConfig.WalletsDir, "wallets.config"))) {

                Properties prop = new Properties();

                // load a properties file
                prop.load(input);

                // get the id of the last active wallet
                String walletId = prop.getProperty(KEY_WALLET_ACTIVE);
                wallet = mWallets.get(walletId);
            } catch (IOException ex) {
                // ignore, fall back to the first wallet
            }

            if(wallet == null){
                wallet = mWallets.get(mWallets.keySet().iterator().next());
            }
            // setWallet rewrites wallets.config, so a fallback choice also becomes the stored one.
            setWallet(wallet);
        }
    }

    public String getNewWalletName(){
        // Counts loaded wallets: with none loaded the name is "Default Wallet", and with two
        // loaded the next one is "Wallet #3".
        return mWallets.size() == 0 ? "Default Wallet" : "Wallet #" + (mWallets.size() + 1);
    }

    public File getWalletFile(Wallet wallet){
        // Built from the short id; loadWallets reads ids from the proto and does not rely on this
        // name.
        return new File(AppConfig.WalletsDir, wallet.getIdShort() + ".wallet");
    }

    public void selectWallet(String walletId){
        // An unknown id is ignored, and the current wallet stays active.
        Wallet wallet = getWallet(walletId);
        if(wallet != null){
            setWallet(wallet);
        }
    }

    /**
     * An active wallet is disconnected and detached before its files are deleted.
     * mNetwork.stopConnections is called directly, leaving mConnectionStatus unchanged, so the
     * replacement chosen by setDefaultWallet reconnects if connections were on. A cache-delete
     * failure returns the error before the wallet leaves mWallets.
     */
    public AppResult deleteWallet(Wallet wallet){
        boolean isActiveWallet = false;
        if(mActiveWallet != null && mActiveWallet.equals(wallet)){
            isActiveWallet = true;
            mNetwork.stopConnections();
            setWallet(null);
        }

        // Delete wallet and db files
        wallet.delete();

        try {
            FileUtils.safeDeleteRecursive(new File(mCacheDir, wallet.getIdShort()));
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }

        mWallets.remove(wallet.getId());

        if(isActiveWallet) {
            mActiveWallet = null;
            setDefaultWallet();
        }

        return new AppResult(true);
    }

    /**
     * Wipe all data including wallet files, cache folder, address book and config
     */
    public AppResult wipeAllData(){

        // Detaching first means deleteWallet never sees an active wallet, so it does not pick
        // replacements during the loop.
        setWallet(null);

        // Iterates a copy because deleteWallet removes entries from mWallets.
        for (Wallet wallet : Lists.newArrayList(mWallets.values())){
            deleteWallet(wallet);
        }

        try {
            // Deleting whole folders also removes wallets.config and any leftover files;
            // createWalletDirectories then recreates the empty folders.
            FileUtils.deleteRecursive(mWalletsFolder);
            FileUtils.deleteRecursive(mCacheDir);
            AppAddressBook.getInstance().removeAll();
            AppConfig.getInstance().removeAll();
            createWalletDirectories();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult(e);
        }

        return new AppResult(true);
    }

    /**
     * Drops caches and databases but keeps the .wallet files, then recreates both folders empty.
     */
    public AppResult removeDatabases() {
        try {
            FileUtils.deleteRecursive(mCacheDir);
            FileUtils.deleteRecursive(mWalletDBFolder);
            createWalletDirectories();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult(e);
        }

        return new AppResult(true);
    }

    /**
     * The wallet is built from the mnemonic to learn its id, and duplicates are rejected before
     * anything is written. It is then encrypted, named and given its autosave file, made active,
     * and saved at once. It joins mWallets only after these steps, and the mnemonic and passphrase
     * are cleared on the success path.
     */
    public AppResult<Wallet> createWallet(SecureString mnemonic, SecureString mnemonicPassphrase, DECrypterElement cypherCreationPassword, boolean isSeedConfirmed) {
        Preconditions.checkNotNull(cypherCreationPassword);
        try {
            Wallet wallet = new Wallet(mnemonic, mnemonicPassphrase);

            if (mWallets.containsKey(wallet.getId())) {
                return new AppResult<>(new AppException("There is already a wallet with the same Recovery Phrase", "ERR_WALLET_EXISTS"));
            }
            File walletFile = getWalletFile(wallet);
            wallet.setDbFolder(mWalletDBFolder);
            wallet.encrypt(cypherCreationPassword);
            wallet.setName(getNewWalletName());
            wallet.autosaveToFile(walletFile, 5L, CoreConfig.WALLET_WRITE_DELAY_UNIT, null);
            wallet.setSeedConfirmed(isSeedConfirmed);

            setWallet(wallet);
            saveWalletNow();

            // Connects the now active wallet only while the app is online; startConnections keeps
            // the flag true.
            if (mConnectionStatus)
                startConnections();
            mWallets.put(wallet.getId(), wallet);

            mnemonic.clear();
            if (mnemonicPassphrase != null) mnemonicPassphrase.clear();

            return new AppResult(wallet);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult(e);
        }
    }


    /**
     * Master keys are upgraded first when needed, then each upgradable account with the same key,
     * and the wallet is saved once at the end. It acts on the active wallet, so one must be set.
     */
    public AppResult upgradeWallet(DECrypterElement keyId, SecureString seedPassphrase) {
        try {
            if (mActiveWallet.walletNeedsUpgrade()) {
                mActiveWallet.upgradeMasterKeys(seedPassphrase, keyId.getKey());
            }
            for (WalletAccount account : getWalletAccounts()) {
                if (account.canBeUpgraded()) {
                    mActiveWallet.upgradeAccount(account, keyId.getKey());
                }
            }
            mActiveWallet.saveNow();
            return new AppResult(true);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult(e);
        }
    }

    public AppResult upgradeAccount(WalletAccount account, String password) {
        // Stays null unless the wallet is encrypted and has a key crypter; upgradeAccount then
        // receives a null key.
        KeyParameter key = null;
        try {
            // TODO deal with other key ids too
            if (mActiveWallet.isEncrypted() && mActiveWallet.getKeyCrypter() != null) {
                key = mActiveWallet.getKeyCrypter().deriveKey(password);
            }

            mActiveWallet.upgradeAccount(account, key);
            mActiveWallet.saveNow();
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
        return new AppResult(true);
    }

    /**
     * Only accounts that report locked transactions are touched; the first failure ends the loop
     * and returns it, leaving later accounts as they were.
     */
    public AppResult unlockAndSyncTransactions(DECrypterElement keyId) {
        try {
            for (WalletAccount account : mActiveWallet.getAllAccounts()) {
                if (account.hasLockedTransactions()) {
                    account.unlockAndSyncTransactions(keyId.getKeyCrypter(), keyId.getKey());
                }
            }
            return new AppResult(true);
        } catch (Exception e) {
            return new AppResult(e);
        }
    }

    @Deprecated
    public AppResult<WalletAccount> addCoin(CoinType coinType, String description, String customPath, DECrypterElement cypher) {
        // Wraps one CoinSettings into a list for addCoins and unwraps the first created account.
        AppResult<List<WalletAccount>> result = addCoins(Lists.newArrayList(new CoinSettings(coinType, description, customPath)), cypher);

        if(result.isSuccess())
            return new AppResult(result.getResult().get(0));
        else
            return new AppResult<>(result.getException());
    }

    public AppResult<List<WalletAccount>> addCoins(List<CoinSettings> coinsSettings, DECrypterElement cypher) {
        return addCoins(coinsSettings, cypher, null);
    }

    /**
     * Accounts are created in list order, and the publisher is told about each one before it is
     * attempted. Any failure returns at once, skipping the saveNow and connection steps below.
     */
    public AppResult<List<WalletAccount>> addCoins(List<CoinSettings> coinsSettings, DECrypterElement cypher, AddCoinListener publisher) {
        ArrayList<WalletAccount> newAccounts = new ArrayList<>();
        for (CoinSettings coinSettings : coinsSettings) {
            if (publisher != null) publisher.onAddCoin(coinSettings);
            try {
                String derivationPath = coinSettings.getDerivationPath();
                List<ChildNumber> parsedPath = null;
                // An absent or empty path leaves parsedPath null, which selects the coin's default
                // derivation below.
                if (derivationPath != null && !derivationPath.isEmpty()) {
                    parsedPath = GenericUtils.parseDerivationPath(derivationPath);
                }

                DerivationSpec spec;
                if (parsedPath != null) {
                    // A custom path always pairs with KeyScheme.DEFAULT.
                    spec = DerivationSpec.of(coinSettings.getCoinType(), KeyScheme.DEFAULT, parsedPath);
                } else {
                    spec = DerivationSpec.of(coinSettings.getCoinType());
                }

                WalletAccount account;
                // Uses the key from cypher, so cypher must be non-null for every coin.
                account = mActiveWallet.createAccount(spec, true, cypher.getKey());
                account.setDescription(coinSettings.getDescription());

                newAccounts.add(account);

            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                return new AppResult(e);
            }
        }

        mActiveWallet.saveNow(); // TODO make sure this is called even when exceptions are raised

        // New accounts connect one by one, and only while the app is online.
        if (mConnectionStatus) {
            for (WalletAccount account : newAccounts) {
                startConnection(account);
            }
        }

        return new AppResult(newAccounts);
    }

    /**
     * Adds accounts that are already built, with no key involved; they are saved once and then
     * connected if online.
     */
    public AppResult<List<WalletAccount>> addAccounts(List<WalletAccount> accounts) {
        for (WalletAccount account : accounts) {
            mActiveWallet.addAccount(account);
        }

        mActiveWallet.saveNow(); // TODO make sure this is called even when exceptions are raised

        if (mConnectionStatus) {
            for (WalletAccount account : accounts) {
                startConnection(account);
            }
        }
        return new AppResult(accounts);
    }

    /**
     * Progress callback for addCoins, called with each CoinSettings before its account is created.
     */
    public static interface AddCoinListener {
        void onAddCoin(CoinSettings coinSettings);
    }

    /**
     * Only the active wallet is renamed and saved later, while the id-based overload below saves
     * at once.
     */
    public void setWalletName(String name){
        if(mActiveWallet != null) {
            mActiveWallet.setName(name);
            mActiveWallet.saveLater();
        }
    }

    public void setWalletName(String walletId, String name){
        Wallet wallet = getWallet(walletId);
        if(wallet != null) {
            wallet.setName(name);
            wallet.saveNow();
        }
    }

    /**
     * Overwrites wallets.config with just the given wallet's id; write errors are reported, not
     * thrown.
     */
    public void saveSelectedWallet(Wallet wallet){
        try (OutputStream output = new FileOutputStream(new File(AppConfig.WalletsDir, "wallets.config"))) {

            Properties prop = new Properties();

            // set the properties value
            prop.setProperty(KEY_WALLET_ACTIVE, wallet.getId());
            prop.store(output, null);

        } catch (IOException io) {
            CrashReporter.getInstance().logException(io);
        }
    }


    /**
     * Detaches the internal listeners from the old wallet and its accounts and stops its
     * connections before the new wallet is attached. Account listeners and connections are set up
     * here only when the new wallet is already initialized; otherwise
     * mInternalWalletEventListener.onInitialized does both later. A null argument only detaches
     * and stops.
     */
    public void setWallet(Wallet wallet) {
        if (mActiveWallet != null) {
            // mNetwork is stopped directly, so mConnectionStatus survives the switch.
            mNetwork.stopConnections();
            mActiveWallet.removeListener(mInternalWalletEventListener);
            // the stopped connections' last events no longer reach the page (it would read their databases again)
            for (WalletAccount account : mActiveWallet.getAllAccounts()) {
                account.removeEventListener(mInternalWalletAccountEventListener);
            }
        }

        mActiveWallet = wallet;

        if (mActiveWallet != null) {
            // Persisting the choice makes setDefaultWallet reopen this wallet on the next start.
            saveSelectedWallet(wallet);
            mActiveWallet.addListener(mInternalWalletEventListener);
            if (mActiveWallet.isInitialized()) {
                for (WalletAccount account : mActiveWallet.getAllAccounts()) {
                    // These listeners are added without an executor, unlike onInitialized and
                    // onWalletAccountAdded, which pass Threading.USER_THREAD.
                    account.addEventListener(mInternalWalletAccountEventListener);
                }
                if (mConnectionStatus) {
                    mNetwork.startConnections(mActiveWallet);
                }
            }
        }
    }

    public boolean isSeedConfirmed() {
        if (mActiveWallet != null) {
            return mActiveWallet.isSeedConfirmed();
        } else {
            return false;
        }
    }
    /**
     * Looks the wallet up by id, so wallets other than the active one can be updated; the change
     * is saved immediately.
     */
    public void setSeedConfirmed(String walletId, boolean seedConfirmed) {
        Wallet wallet = getWallet(walletId);
        if(wallet != null) {
            wallet.setSeedConfirmed(seedConfirmed);
            wallet.saveNow();
        }
    }

    public void saveWalletNow() {
        if (mActiveWallet != null) {
            mActiveWallet.saveNow();
        }
    }

    public Wallet getWallet() {
        return mActiveWallet;
    }

    public Wallet getWallet(String walletId) {
        return mWallets.get(walletId);
    }

    /**
     * These query overloads delegate to the active wallet and return an empty immutable list when
     * none is active, so callers never get null from this class.
     */
    public List<CoinAccount> getCoinAccounts(CoinType coinType) {
        if (mActiveWallet != null) {
            return mActiveWallet.getCoinAccounts(coinType);
        } else {
            return ImmutableList.of();
        }
    }

    public List<CoinAccount> getCoinAccounts(List<CoinType> coinTypes) {
        if (mActiveWallet != null) {
            return mActiveWallet.getCoinAccounts(coinTypes);
        } else {
            return ImmutableList.of();
        }
    }

    public List<CoinAccount> getCoinAccounts(ServiceSpec.ServiceType serviceType) {
        if (mActiveWallet != null) {
            return mActiveWallet.getCoinAccounts(serviceType);
        } else {
            return ImmutableList.of();
        }
    }

    public List<CoinAccount> getCoinAccounts(String coinTypesJsonArray) {
        if (mActiveWallet != null) {
            return mActiveWallet.getCoinAccounts(coinTypesJsonArray);
        } else {
            return ImmutableList.of();
        }
    }

    public List<CoinAccount> getAllCoinAccounts(String coinTypesJsonArray) {
        if (mActiveWallet != null) {
            return mActiveWallet.getAllCoinAccounts(coinTypesJsonArray);
        } else {
            return ImmutableList.of();
        }
    }

    public List<CoinAccount> getAllCoinAccounts() {
        if (mActiveWallet != null) {
            return mActiveWallet.getAllCoinAccounts();
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * The NONE mode returns the wallet's list in its own order; every other mode returns a new
     * immutable copy sorted by the comparator below.
     */
    public List<CoinAccount> getAllCoinAccountsSorted() {
        if (mActiveWallet != null) {
            List<CoinAccount> coinAccounts = mActiveWallet.getAllCoinAccounts();
            final WalletConfig.WalletSortType sort = WalletConfig.getInstance().getWalletSortType();

            if(sort == WalletConfig.WalletSortType.NONE) {
                // Don't sort
                return coinAccounts;
            } else {
                final AppExchangeRates appExchangeRates = AppExchangeRates.getInstance();
                return ImmutableList.sortedCopyOf(new Comparator<CoinAccount>() {

                    @Override
                    public int compare(CoinAccount o1, CoinAccount o2) {
                        // The mode is resolved on each comparison; with the defaults false and
                        // false, an unlisted mode sorts by name, descending.
                        boolean asc = false;
                        boolean amount = false; // else alphabetical

                        switch (sort) {
                            case ALPHABETICAL_ASC:
                                asc = true;
                                amount = false;
                                break;
                            case ALPHABETICAL_DESC:
                                asc = false;
                                amount = false;
                                break;
                            case AMOUNT_ASC:
                                asc = true;
                                amount = true;
                                break;
                            case AMOUNT_DESC:
                                asc = false;
                                amount = true;
                                break;

                        }

                        // Amount modes compare each account's balance computed with its coin's
                        // rate, or with a null rate when none is known. For example, AMOUNT_DESC
                        // multiplies the result by -1, so the larger balance comes first.
                        if(amount) {
                            AppExchangeRates.ExchangeRate r1 = appExchangeRates.getRate(o1.getCoinType());
                            AppExchangeRates.ExchangeRate r2 = appExchangeRates.getRate(o2.getCoinType());

                            return o1.getBalance(null != r1 ? r1.rate : null).compareTo(o2.getBalance(null != r2 ? r2.rate : null)) * (asc ? 1 : -1);
                        }

                        // Sub-type accounts of the same parent compare by name, which gives the
                        // same result as the general name comparison below.
                        if (o1.isSubType() && o2.isSubType()) {
                            if (o1.getWalletAccount().equals(o2.getWalletAccount())) {
                                // Make sure that CoinAccounts sorted by names if main Account is the same
                                return o1.getName().compareTo(o2.getName()) * (asc ? 1 : -1);
                            }
                        }
                        return o1.getName().compareTo(o2.getName()) * (asc ? 1 : -1);
                    }
                }, coinAccounts);
            }
        } else {
            return ImmutableList.of();
        }
    }

    public List<WalletAccount> getWalletAccounts() {
        if (mActiveWallet != null) {
            return mActiveWallet.getAllAccounts();
        } else {
            return ImmutableList.of();
        }
    }

    public List<WalletAccount> getWalletAccounts(CoinType coinType) {
        if (mActiveWallet != null) {
            return mActiveWallet.getAccounts(coinType);
        } else {
            return ImmutableList.of();
        }
    }

    public List<WalletAccount> getWalletAccounts(List<CoinType> coinTypes) {
        if (mActiveWallet != null) {
            return mActiveWallet.getAccounts(coinTypes);
        } else {
            return ImmutableList.of();
        }
    }

    public List<WalletAccount> getWalletAccounts(AbstractAddress address) {
        if (mActiveWallet != null) {
            return mActiveWallet.getAccounts(address);
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Returns null when no wallet is active.
     */
    public WalletAccount getWalletAccount(String id) {
        WalletAccount res = null;

        if (mActiveWallet != null) {
            res = mActiveWallet.getAccount(id);
        }

        return res;
    }

    public boolean isWalletAccountExists(String id) {
        if (mActiveWallet != null) {
            return mActiveWallet.isAccountExists(id);
        }

        return false;
    }

    public boolean isWalletAccountExists(CoinType coinType) {
        if (mActiveWallet != null) {
            return mActiveWallet.isAccountExists(coinType);
        }

        return false;
    }

    /**
     * Matches only each account's current receive address as an exact string; no match throws
     * ERR_FAILED_TO_FIND_WALLET instead of returning null.
     */
    public WalletAccount getWalletForAddressAndType(String address, CoinType coinType) throws AppException {
        List<WalletAccount> wallets = getWalletAccounts(coinType);
        for (WalletAccount walletAccount : wallets) {
            if (address.equals(walletAccount.getReceiveAddress().getAddress())) {
                return walletAccount;
            }
        }

        throw new AppException("Failed to find a wallet for that address", "ERR_FAILED_TO_FIND_WALLET");
    }

    /**
     * Same search, but against each account's zero address.
     */
    public WalletAccount getWalletForZeroAddressAndType(String address, CoinType coinType) throws AppException {
        List<WalletAccount> wallets = getWalletAccounts(coinType);
        for (WalletAccount walletAccount : wallets) {
            if (address.equals(walletAccount.getZeroAddress().getAddress())) {
                return walletAccount;
            }
        }

        throw new AppException("Failed to find a wallet for that address", "ERR_FAILED_TO_FIND_WALLET");
    }

    /**
     * Needs an active wallet; totals its coin accounts through getBalance.
     */
    public Value getWalletBalance() {
        return getBalance(mActiveWallet.getAllCoinAccounts());
    }

    /**
     * Returns the total balance in default currency, or null if no account has an exchange rate
     */
    public Value getBalance(List<CoinAccount> coinAccounts) {
        // Stays null until the first account with a known rate, so an empty list, a null list or
        // no known rates gives null; null entries are skipped.
        Value balance = null;

        if (coinAccounts != null) {
            for (CoinAccount coinAccount : coinAccounts) {
                if (coinAccount != null) {
                    AppExchangeRates.ExchangeRate rate = AppExchangeRates.getInstance().getRate(coinAccount.getCoinType());
                    if (rate == null) {
                        log.debug("Missing exchange rate for {}, skipping...", coinAccount.getCoinType().getName());
                        continue;
                    }

                    if (balance != null) {
                        // Each balance is converted with its own coin's rate before adding. For
                        // example, accounts worth 10 and 5 after conversion give 15, and a third
                        // account without a rate leaves 15.
                        balance = balance.add(rate.rate.convert(coinAccount.getBalance()));
                    } else {
                        balance = rate.rate.convert(coinAccount.getBalance());
                    }
                }
            }
        }

        return balance;
    }


    public List<AbstractTransaction> getTransactions(WalletAccount account, CoinType subType) {
        List<AbstractTransaction> transactionsUnmutable;
        // A null subType returns all of the account's transactions; otherwise only those of that
        // sub-type are returned.
        if (subType == null) {
            transactionsUnmutable = account.getTransactions().toList();
        } else {
            transactionsUnmutable = account.getTransactions(subType).toList();
        }

        return transactionsUnmutable;
    }

    /**
     * Sorts a copy, so the account's own collection is never reordered; contracts order by name,
     * and a null element compares equal to anything.
     */
    public List<EthContract> accountEthContracts(EthFamilyWallet account) {
        Collection<EthContract> contractsUnmutable = account.getContracts();
        List<EthContract> contracts = new ArrayList<>(contractsUnmutable);

        Collections.sort(contracts, new Comparator<EthContract>() {
            @Override
            public int compare(EthContract lhs, EthContract rhs) {

                if (lhs != null && rhs != null) {
                    return lhs.getName().compareTo(rhs.getName());
                }

                return 0;
            }
        });

        return contracts;
    }


    public List<AbstractTransaction> getTransactions(WalletAccount account) {
        return getTransactions(account, null);
    }

    /**
     * Clears and re-downloads blockchain for each account of the active wallet
     */
    public void resetWallet() {
        // Resets every account of the active wallet one by one through resetAccount.
        if (mActiveWallet != null) {
            for (WalletAccount account : mActiveWallet.getAllAccounts()) {
                resetAccount(account);
            }
        }
    }

    /**
     * Closes connections of all accounts of the active wallet and reopens them
     */
    public void resetWalletConnections() {
        if (mActiveWallet != null) {
            for (WalletAccount account : mActiveWallet.getAllAccounts()) {
                resetAccountConnection(account);
            }
        }
    }

    /**
     * Closes connection of the account and reopens it
     */
    public void refreshAccount(WalletAccount account) {
        // Same effect as resetAccountConnection: it reconnects and leaves stored data untouched.
        if (account != null) {
            mNetwork.resetConnection(account);
        }
    }

    /**
     * Clears and re-downloads blockchain
     */
    public void resetAccount(WalletAccount account) {
        if (account != null) {
            // Account data is reset before reconnecting, so the new connection syncs from scratch.
            account.resetAccount();
            mNetwork.resetConnection(account);
        }
    }

    /**
     * Closes connection of the account and reopens it
     */
    public void resetAccountConnection(WalletAccount account) {
        if (account != null) {
            mNetwork.resetConnection(account);
        }
    }

    /**
     * Activate network connections and sync blockchain.
     */
    public void startConnections() {
        // The flag is set even with no wallet or an uninitialized one, so a later setWallet or the
        // wallet's initialization callback starts connections.
        mConnectionStatus = true;

        if (mActiveWallet != null && mActiveWallet.isInitialized()) {
            mNetwork.startConnections(mActiveWallet);
        }
    }

    /**
     * Pings the open network connections.
     */
    public void pingConnections() {
        mNetwork.pingConnections();
    }


    /**
     * Activate network connection of the account and sync blockchain.
     */
    public void startConnection(WalletAccount account) {
        // Neither checks nor changes mConnectionStatus.
        mNetwork.startConnection(account);
    }

    /**
     * Stop network connections and bring system to the state before startConnections() call
     */
    public void stopConnections() {
        mNetwork.stopConnections();
        mConnectionStatus = false;
    }


    public boolean isWalletLoading() {
        if (mActiveWallet != null) {
            // True while the active wallet is not yet initialized or still loading; false when no
            // wallet is active.
            return !mActiveWallet.isInitialized() || mActiveWallet.isLoading();
        } else {
            return false;
        }
    }

    public void editAccountDescription(WalletAccount account, String description) {
        if (account != null) {
            account.setDescription(description);
        }
    }

    public void deleteAccount(WalletAccount account) {
        if (mActiveWallet != null && account != null) {
            mActiveWallet.deleteAccount(account.getId());
        }
    }

    /**
     * A sub-type account only leaves its parent's favorites, and the parent account is kept;
     * otherwise the whole parent account is deleted.
     */
    public void deleteCoinAccount(CoinAccount coinAccount) {
        if (mActiveWallet != null && coinAccount != null) {
            // If coin account is subType, then remove only from favorites
            if (coinAccount.isSubType()) {
                WalletAccount parent = coinAccount.getWalletAccount();
                parent.removeFromFavorites(coinAccount.getCoinType());
            } else {
                // Remove whole account
                deleteAccount(coinAccount.getWalletAccount());
            }
        }
    }

    public void deleteCoinAccounts(List<CoinAccount> coinAccounts) {
        for (CoinAccount coinAccount : coinAccounts) {
            deleteCoinAccount(coinAccount);
        }
    }

    /**
     * Reorders the accounts by the id list and schedules a save instead of saving now.
     */
    public void sortAccounts(Wallet wallet, List<String> accountsIds) {
        if (wallet != null) {
            wallet.sortAccounts(accountsIds);
            wallet.saveLater();
        }
    }

    public SeedInfo getRecoveryPhrase(String walletId, DECrypterElement requestPassword) {
        // Resolves the id among all loaded wallets, not only the active one.
        return getRecoveryPhrase(getWallet(walletId), requestPassword);
    }

    public SeedInfo getRecoveryPhrase(Wallet wallet, DECrypterElement requestPassword) {
        return wallet.getRecoveryPhrase(requestPassword);
    }

    public TokenSaleProxy getTokenSaleProxy() {
        // Created lazily on first use with the network's HTTP client, then reused.
        if (mTokenSaleProxy == null) {
            mTokenSaleProxy = new TokenSaleProxy(mNetwork.getHttpClient());
        }
        return mTokenSaleProxy;
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public Set<CoinType> applicationCoins() {
        return CoreConfig.SUPPORTED_COINS;
    }

    public Boolean isEncrypted() {
        if (mActiveWallet != null) {
            return mActiveWallet.isEncrypted();
        } else {
            return false;
        }
    }

    public void setWalletAccountEventListener(WalletAccountEventListener listener) {
        mExternalWalletAccountEventListener = listener;
    }

    public void setWalletEventListener(WalletEventListener listener) {
        mExternalWalletEventListener = listener;
    }

    public static String getExportPrivateKeysTool(CoinType coinType) {
        // Returns the per-coin override when one is configured, and otherwise a default recovery
        // tool address.
        if (coinType != null && CoreConfig.RECOVERY_PHRASE_TOOL_OVERIDES.containsKey(coinType)) {
            return CoreConfig.RECOVERY_PHRASE_TOOL_OVERIDES.get(coinType);
        } else {
            return "https://bip39-tool.example/";
        }
    }

    /**
     * Attached only to the active wallet, by setWallet; it wires account listeners as accounts
     * appear and forwards each event to the external wallet listener.
     */
    private WalletEventListener mInternalWalletEventListener = new WalletEventListener() {
        @Override
        public void onInitialized() {
            // Covers wallets that were activated before initialization: setWallet skipped account
            // listeners and connections for them, so both happen here, with account events
            // delivered on bitcoinj's user thread.
            for (WalletAccount account : mActiveWallet.getAllAccounts()) {
                account.addEventListener(mInternalWalletAccountEventListener, Threading.USER_THREAD);
            }
            if (mExternalWalletEventListener != null) {
                mExternalWalletEventListener.onInitialized();
            }
            // Starts syncing only if startConnections was called earlier; otherwise the flag
            // defers it.
            if (mConnectionStatus) {
                mNetwork.startConnections(mActiveWallet);
            }
        }

        @Override
        public void onWalletAccountAdded(WalletAccount walletAccount) {
            // New accounts get the relay listener, so their events reach the external listener
            // without the wallet being selected again.
            walletAccount.addEventListener(mInternalWalletAccountEventListener, Threading.USER_THREAD);
            if (mExternalWalletEventListener != null) {
                mExternalWalletEventListener.onWalletAccountAdded(walletAccount);
            }
        }

        @Override
        public void onWalletAccountDeleted(WalletAccount walletAccount) {
            // Removes the relay listener so a deleted account stops forwarding events.
            walletAccount.removeEventListener(mInternalWalletAccountEventListener);
            if (mExternalWalletEventListener != null) {
                mExternalWalletEventListener.onWalletAccountDeleted(walletAccount);
            }
        }
    };

    /**
     * Forwards every account event unchanged to the external listener read at event time, so
     * setWalletAccountEventListener takes effect at once and a null listener drops events.
     */
    private WalletAccountEventListener mInternalWalletAccountEventListener = new WalletAccountEventListener() {
        @Override
        public void onNewBalance(WalletAccount account) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onNewBalance(account);
            }
        }

        @Override
        public void onNewBlock(WalletAccount account) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onNewBlock(account);
            }
        }

        @Override
        public void onTransactionConfidenceChanged(WalletAccount account, AbstractTransaction tx) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onTransactionConfidenceChanged(account, tx);
            }
        }

        @Override
        public void onWalletChanged(WalletAccount account) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onWalletChanged(account);
            }
        }

        @Override
        public void onWalletReset(WalletAccount account) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onWalletReset(account);
            }
        }

        @Override
        public void onFavoriteAdded(CoinType subType) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onFavoriteAdded(subType);
            }
        }

        @Override
        public void onFavoriteRemoved(CoinType subType) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onFavoriteRemoved(subType);
            }
        }

        @Override
        public void onConnectivityStatus(WalletAccount account, WalletConnectivityStatus status) {
            if (mExternalWalletAccountEventListener != null) {
                mExternalWalletAccountEventListener.onConnectivityStatus(account, status);
            }
        }
    };

    public void startExchangeRatesUpdater() {
        // Each call builds a new single-thread scheduler, so repeated calls add more updaters;
        // threads come from the default factory with a handler that reports uncaught errors.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {

            Thread thread = Executors.defaultThreadFactory().newThread(runnable);

            thread.setUncaughtExceptionHandler((thread1, throwable) -> {
                CrashReporter.getInstance().logException(new Exception(throwable));
                log.error("Uncaught exception is detected! " + throwable + " st: " + Arrays.toString(throwable.getStackTrace()));
            });

            return thread;
        });

        // Crypto and local rates refresh at once (delay 0) and then every 10 minutes; they share
        // one thread, so a slow crypto update delays the local one.
        executor.scheduleAtFixedRate(() -> {
            AppExchangeRates.getInstance().updateRatesCrypto();
        }, 0, 10, TimeUnit.MINUTES);

        executor.scheduleAtFixedRate(() -> {
            AppExchangeRates.getInstance().updateRatesLocal();
        }, 0, 10, TimeUnit.MINUTES);

    }

    public void setAppTransaction(AppTransaction appTransaction){
        mAppTransaction = appTransaction;
    }

    public AppTransaction getAppTransaction(){
        return mAppTransaction;
    }

    /**
     * Asks the FIO SDK for the FIO public key registered to the address, with chain and token both
     * FIO, then matches it against local FIO accounts; a null address returns null without a
     * lookup.
     */
    public FioWallet getFioWalletFromAddress(String fioAddressFromSdk) throws WalletAccount.WalletAccountException, FIOError {
        if (fioAddressFromSdk != null) {
            //First we need the public key of the fio address
            String fioPubKey = FioSdkSingleton.getInstance().getPublicAddress(fioAddressFromSdk, "FIO", "FIO").getPublicAddress();
            return getFioWalletFromPubKey(fioPubKey);
        }
        return null;
    }

    public FioWallet getFioWalletFromPubKey(String fioPubKey) {
        //Then we load the FIO wallet we find matching the pub key
        List<WalletAccount> fioWalletAccounts = getWalletAccounts(FioMain.get());
        for (WalletAccount fioWalletAccount : fioWalletAccounts) {
            // Compares the receive address's string form with the key; null is returned when no
            // FIO account matches.
            if (fioWalletAccount.getReceiveAddress().toString().equals(fioPubKey)) {
                return (FioWallet) fioWalletAccount;
            }
        }
        return null;
    }

    /**
     * Lists the FIO names owned by the key; an SDK or account error is printed and leaves the list
     * empty.
     */
    public List<String> getFioAddressesFromPubKey(String fioPubKey) {
        List<String> fioAddresses = new ArrayList<>();

        try {
            GetFIONamesResponse fioNames = FioSdkSingleton.getInstance().getFioNames(fioPubKey);
            List<FIOAddress> fioAddressesFromName = fioNames.getFioAddresses();
            if (fioAddressesFromName != null) {
                for (FIOAddress fioAddress : fioAddressesFromName) {
                    fioAddresses.add(fioAddress.getFioAddress());
                }
            }
        } catch (FIOError | WalletAccount.WalletAccountException e) {
            e.printStackTrace();
        }
        return fioAddresses;
    }

    /**
     * usePublicKey decides whether the identifier is a public key or a FIO address. On a match,
     * the key from the password element goes to the wallet and the wallet's address becomes the
     * SDK public key; no match returns AppResult(false), and an exception returns the error.
     */
    public AppResult setFioWalletKeysOnSdk(String identifierToFindWallet, DECrypterElement voucherEncryptedPassword, boolean usePublicKey) {
        try {
            FioWallet fioWallet;
            if (usePublicKey)
                fioWallet = getFioWalletFromPubKey(identifierToFindWallet);
            else
                fioWallet = getFioWalletFromAddress(identifierToFindWallet);

            if (fioWallet != null) {
                fioWallet.setFiosdkPrivateKey(voucherEncryptedPassword.getKey());
                FioSdkSingleton.getInstance().setPublicKey(fioWallet.getAddress().toString());
                return new AppResult(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
        return new AppResult(false);
    }

    /**
     * Mirrors setFioWalletKeysOnSdk for removal; failures are only printed.
     */
    public void removeFioWalletKeyFromSdk(String identifierToFindWallet, boolean usePublicKey) {
        try {
            FioWallet fioWallet;
            if (usePublicKey)
                fioWallet = getFioWalletFromPubKey(identifierToFindWallet);
            else
                fioWallet = getFioWalletFromAddress(identifierToFindWallet);

            if (fioWallet != null)
                fioWallet.removeFiosdkPrivateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Look for a FIO Wallet Address that maps to a Crypto Token Address and returns the proper FIO Wallet Address,
     * or an empty string if none is found.
     */
    public String getFioAddressParentCryptoAddress(String cryptoAddressLookingFor, String chainCode, String tokenCode) {

        // Walks every FIO account's registered names and asks, for each name, which public address
        // it maps for the given chain and token; the first exact match returns that name. Errors
        // for one name or account are printed and the search continues, and no match yields "".
        List<WalletAccount> fioWalletAccounts = getWalletAccounts(FioMain.get());
        for (WalletAccount fioWalletAccount : fioWalletAccounts) {
            try {
                GetFIONamesResponse getFIONamesResponse = FioSdkSingleton.getInstance().getFioNames(fioWalletAccount.getReceiveAddress().getAddress());
                List<FIOAddress> fioAddresses = getFIONamesResponse.getFioAddresses();
                if (fioAddresses != null) {
                    for (FIOAddress fioAddress : fioAddresses) {
                        try {
                            String publicAddress = FioSdkSingleton.getInstance().getPublicAddress(fioAddress.getFioAddress(), chainCode, tokenCode).getPublicAddress();
                            if (publicAddress.equals(cryptoAddressLookingFor))
                                return fioAddress.getFioAddress();
                        } catch (FIOError e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FIOError | WalletAccount.WalletAccountException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

}
