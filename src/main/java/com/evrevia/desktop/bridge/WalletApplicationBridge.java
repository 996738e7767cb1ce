package com.evrevia.desktop.bridge;

import com.evrevia.app.AppAddressBook;
import com.evrevia.app.AppBanners;
import com.evrevia.app.AppExchangeRates;
import com.evrevia.app.AppHelper;
import com.evrevia.app.AppMemoryVault;
import com.evrevia.app.AppResult;
import com.evrevia.app.CoinSettings;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.SeedInfo;
import com.evrevia.app.SweepWallet;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.SecureString;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SerializedKey;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.WalletConnectivityStatus;
import com.evrevia.core.wallet.WalletEventListener;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.desktop.App;
import com.evrevia.desktop.dialogs.CreateWalletDialog;
import com.evrevia.desktop.dialogs.PasswordDialog;
import com.evrevia.desktop.dialogs.RecoveryPhraseDialog;
import com.evrevia.desktop.dialogs.RestoreWalletDialog;
import com.evrevia.desktop.dialogs.UnlockWalletDialog;
import com.evrevia.desktop.utils.QrUtils;
import com.evrevia.desktop.windows.AppWindow;
import com.evrevia.desktop.windows.DAppBrowserWindow;
import com.evrevia.desktop.windows.ServicesBrowserWindow;
import com.evrevia.events.AppAddressEvent;
import com.evrevia.events.WalletEvent;
import com.evrevia.sponsor.Sponsors;
import com.evrevia.stratumj.ServerAddress;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.MnemonicCode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The page's window.WalletApplication: wallets, their recovery phrases and passwords. Recovery phrases and
 * passwords never reach the page: the secure dialogs that it opens put them in the AppMemoryVault, and the
 * dialogs' results reach the page's evreviaCallback under the opener's name.
 */
public class WalletApplicationBridge {
    private static final Logger log = LoggerFactory.getLogger(WalletApplicationBridge.class);
    /**
     * In BIP39, 256 bits of entropy plus an 8-bit checksum give 264 bits, and 264 / 11 bits per
     * word = 24 words.
     */
    private static final int RECOVERY_PHRASE_ENTROPY_BYTES = 32; // 24 words
    /**
     * One bridge per process: getInstance keeps the first EvreviaBridge it gets and ignores any
     * passed later.
     */
    private static WalletApplicationBridge mInstance = null;
    private final EvreviaBridge mBridge;
    private final WalletApplication mWApp;
    private final AppMemoryVault mVault = AppMemoryVault.getInstance();
    /**
     * Runs one task at a time in submission order, so wallet creation, password changes and coin
     * additions never overlap, and they read the vault in the order the page asked.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by walletAuthentication and read by setActiveDecrypterElement to pick the vault slot.
     * setNewDecrypterElement clears it so the next password lands in the ordinary slot.
     */
    private boolean mIsChangeAuthentication;

    public static synchronized WalletApplicationBridge getInstance(EvreviaBridge bridge) {
        if (mInstance == null) {
            mInstance = new WalletApplicationBridge(bridge);
        }
        return mInstance;
    }

    public WalletApplicationBridge(EvreviaBridge bridge) {
        mBridge = bridge;
        mWApp = WalletApplication.factory();
        // The listener fields are declared below but are initialised before this constructor body
        // runs, so they are not null here.
        mWApp.setWalletAccountEventListener(mWalletAccountEventListener);
        mWApp.setWalletEventListener(mWalletEventListener);
        // Without this registration the @Subscribe methods below never receive events.
        EventBus.getDefault().register(this);
        mWApp.startExchangeRatesUpdater();
    }

    /*************************************************************************
     ******************************  SECURE DIALOGS **************************
     *************************************************************************/

    /** Opens CreateWalletDialog; its result comes as "createWallet". */
    public void createWallet() {
        // Swing components must be built on the event dispatch thread. invokeLater queues the
        // dialog there and returns at once, so the result can only come back through the callback.
        SwingUtilities.invokeLater(CreateWalletDialog::new);
    }

    /** Opens RestoreWalletDialog; its result comes as "restoreWallet". */
    public void restoreWallet() {
        SwingUtilities.invokeLater(RestoreWalletDialog::new);
    }

    /** Opens PasswordDialog for a new wallet's password, or the new one of a change; result "setWalletAuthentication". */
    public void setWalletAuthentication(boolean isChangeAuthentication) {
        SwingUtilities.invokeLater(() -> new PasswordDialog(isChangeAuthentication));
    }

    /** Opens UnlockWalletDialog for the wallet's password; its result comes as "walletAuthentication". */
    public void walletAuthentication(String walletId, boolean isChangeAuthentication) {
        // Set before the dialog opens, so that when its password arrives in
        // setActiveDecrypterElement it goes to the old-password slot during a change.
        mIsChangeAuthentication = isChangeAuthentication;
        SwingUtilities.invokeLater(() -> new UnlockWalletDialog(walletId, isChangeAuthentication));
    }

    /** Opens RecoveryPhraseDialog (after walletAuthentication); its result comes as "showSeed". */
    public void showSeed(String walletId) {
        SwingUtilities.invokeLater(() -> new RecoveryPhraseDialog(walletId));
    }

    public String createRecoveryPhrase() {
        byte[] entropy = new byte[RECOVERY_PHRASE_ENTROPY_BYTES];
        // A fresh SecureRandom fills all 32 bytes. The same phrase is never produced from a fixed
        // seed.
        new SecureRandom().nextBytes(entropy);
        try {
            // toMnemonic declares a checked exception. With a fixed 32-byte input it is rethrown
            // unchecked rather than returned as a result.
            return String.join(" ", MnemonicCode.INSTANCE.toMnemonic(entropy));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Success, or the bitcoinj MnemonicException of a phrase that is not BIP39. */
    public AppResult checkMnemonic(String mnemonic) {
        return AppHelper.isSeedPhraseValid(mnemonic);
    }

    /** Whether the phrase has enough words to keep real funds. */
    public boolean checkMnemonicSafety(String mnemonic) {
        return AppHelper.isSeedPhraseSafe(mnemonic).isSuccess();
    }

    public void setSeed(SecureString seed) {
        mVault.setSecureData(AppMemoryVault.Type.SEED, seed);
    }

    public void setSeedPassphrase(String seedPassphrase) {
        mVault.setSecureData(AppMemoryVault.Type.SEED_PASSPHRASE, seedPassphrase);
    }

    /**
     * The password that UnlockWalletDialog checked; in a change of password it is the old one. If it opens the active
     * wallet, its accounts then fill in what only the decrypted keys give (the key images of Monero outputs).
     */
    public void setActiveDecrypterElement(DECrypterElement deCrypterElement) {
        // During a change this is the old password and goes to DECRYPTER_ELEMENT_OLD. Otherwise it
        // is the wallet's current password.
        mVault.setDECrypterElement(mIsChangeAuthentication ? AppMemoryVault.Type.DECRYPTER_ELEMENT_OLD
                : AppMemoryVault.Type.DECRYPTER_ELEMENT, deCrypterElement);
        // Runs on the executor, off the caller's thread. A password that does not open the active
        // wallet is only stored. An unlock failure is logged, and the page gets no callback.
        mExecutor.submit(() -> {
            Wallet wallet = mWApp.getWallet();
            if (wallet != null && wallet.checkDecrypter(deCrypterElement).isSuccess()) {
                AppResult<?> result = mWApp.unlockAndSyncTransactions(deCrypterElement);
                if (result.isException()) CrashReporter.getInstance().logException(result.getException());
            }
        });
    }

    /** The new password of a change, beside the old one that unlocked the wallet. */
    public void setNewDecrypterElement(DECrypterElement deCrypterElement) {
        // Ends the change mode, so this new password takes the ordinary slot while the old one
        // stays in DECRYPTER_ELEMENT_OLD.
        mIsChangeAuthentication = false;
        mVault.setDECrypterElement(deCrypterElement);
    }

    public SeedInfo getRecoveryPhraseInfo(String walletId) {
        return mWApp.getRecoveryPhrase(walletId, mVault.getDECrypterElement());
    }

    /*************************************************************************
     ******************************  WALLETS *********************************
     *************************************************************************/

    /**
     * Creates the wallet, or restores it, from the recovery phrase, passphrase and password that the dialogs put in
     * the vault; the phrase and passphrase then leave it. Its result comes as "createWalletFromVault".
     */
    public void createWalletFromVault() {
        mExecutor.submit(() -> {
            AppResult<Wallet> result;
            // Both the phrase and the password must be in the vault. If either is missing, the
            // error result still goes through the cleanup and the callback below.
            if (!mVault.hasData(AppMemoryVault.Type.SEED) || mVault.getDECrypterElement() == null) {
                result = new AppResult<>(new IllegalStateException("No recovery phrase or password was given"));
            } else {
                result = mWApp.createWallet(mVault.getData(AppMemoryVault.Type.SEED),
                        mVault.getData(AppMemoryVault.Type.SEED_PASSPHRASE), mVault.getDECrypterElement(), true);
            }
            // Runs on every path, success or error, so the phrase and passphrase last for one
            // attempt only. The password is left in the vault.
            mVault.destroy(AppMemoryVault.Type.SEED);
            mVault.destroy(AppMemoryVault.Type.SEED_PASSPHRASE);
            mBridge.executeCallback("createWalletFromVault", result);
        });
    }

    /** The wallets as [{_type: "Wallet", id, name, isActive}]. */
    public String getWallets() {
        JSONArray wallets = new JSONArray();
        Wallet active = mWApp.getWallet();
        for (Wallet wallet : mWApp.getWallets().values()) {
            try {
                // isActive compares object identity with the active wallet. A JSONException leaves
                // out only that wallet.
                wallets.put(mBridge.walletToJSON(wallet).put("isActive", wallet == active));
            } catch (JSONException e) {
                log.error("wallet to JSON", e);
            }
        }
        return wallets.toString();
    }

    public void selectWallet(String walletId) {
        mWApp.selectWallet(walletId);
    }

    public void setWalletName(String walletId, String name) {
        mWApp.setWalletName(walletId, name);
    }

    public String getNewWalletName() {
        return mWApp.getNewWalletName();
    }

    public String deleteWallet(String walletId) {
        Wallet wallet = mWApp.getWallet(walletId);
        // An unknown id gives an error result instead of passing null on.
        return mBridge.appResultToString(wallet != null ? mWApp.deleteWallet(wallet)
                : new AppResult<>(new IllegalArgumentException("No wallet " + walletId)));
    }

    public String wipeAllData() {
        return mBridge.appResultToString(mWApp.wipeAllData());
    }

    public boolean isSeedConfirmed() {
        return mWApp.isSeedConfirmed();
    }

    public void setSeedConfirmed(String walletId, boolean isSeedConfirmed) {
        mWApp.setSeedConfirmed(walletId, isSeedConfirmed);
    }

    /**
     * After walletAuthentication(walletId, true) and setWalletAuthentication(true): the wallet is encrypted with the
     * new password instead of the old one. After "Forgot password" (RestoreWalletDialog put the wallet's own phrase
     * in the vault instead of the old password) the wallet is restored from its phrase with the new password and the
     * same accounts. Its result comes as "changeWalletPassword".
     */
    public void changeWalletPassword(String walletId) {
        mExecutor.submit(() -> {
            AppResult<?> result;
            // The old password is present only after walletAuthentication(walletId, true). The
            // "Forgot password" path leaves it empty and puts the phrase in the vault instead.
            DECrypterElement oldPassword = mVault.getDECrypterElement(AppMemoryVault.Type.DECRYPTER_ELEMENT_OLD);
            DECrypterElement newPassword = mVault.getDECrypterElement();
            Wallet wallet = mWApp.getWallet(walletId);
            try {
                if (wallet == null || newPassword == null) {
                    throw new IllegalStateException("No wallet or no new password");
                } else if (oldPassword != null) {
                    wallet.decrypt(oldPassword);
                    wallet.encrypt(newPassword);
                    wallet.saveNow();
                    result = new AppResult<>(true);
                } else if (mVault.hasData(AppMemoryVault.Type.SEED)) {
                    result = restoreWithNewPassword(wallet, newPassword);
                } else {
                    throw new IllegalStateException("The old password or the recovery phrase is needed");
                }
            } catch (Exception e) {
                result = new AppResult<>(e);
            }
            // Runs after success and after every caught exception. The new password remains in the
            // ordinary slot.
            mVault.destroy(AppMemoryVault.Type.DECRYPTER_ELEMENT_OLD);
            mVault.destroy(AppMemoryVault.Type.SEED);
            mVault.destroy(AppMemoryVault.Type.SEED_PASSPHRASE);
            mBridge.executeCallback("changeWalletPassword", result);
        });
    }

    private AppResult<?> restoreWithNewPassword(Wallet wallet, DECrypterElement newPassword) {
        // Taken before the wallet is deleted. The old Wallet object is still read afterwards for
        // its name, its seed-confirmed flag and these accounts' specs.
        List<WalletAccount> accounts = wallet.getAllAccounts();
        // The old wallet is deleted first. The value returned is createWallet's result, not
        // deleteWallet's.
        mWApp.deleteWallet(wallet);
        AppResult<Wallet> restored = mWApp.createWallet(mVault.getData(AppMemoryVault.Type.SEED),
                mVault.getData(AppMemoryVault.Type.SEED_PASSPHRASE), newPassword, wallet.isSeedConfirmed());
        if (restored.isSuccess()) {
            Wallet newWallet = restored.getResult();
            newWallet.setName(wallet.getName());
            for (WalletAccount account : accounts) {
                // Each account is recreated from its own DerivationSpec with the new password's
                // key. Its description is copied and its connection started.
                WalletAccount copy = newWallet.createAccount((DerivationSpec) account.getSpec().get(), true,
                        newPassword.getKey());
                copy.setDescription(account.getDescription());
                mWApp.startConnection(copy);
            }
            // Saved once, after every account has been added.
            newWallet.saveNow();
        }
        return restored;
    }

    public boolean walletNeedsUpgrade() {
        Wallet wallet = mWApp.getWallet();
        return wallet != null && wallet.walletNeedsUpgrade();
    }

    /** Upgrades the wallet's keys and accounts with the password of walletAuthentication; result "upgradeWallet". */
    public void upgradeWallet() {
        // Uses the vault's current password and passphrase. Neither is destroyed here.
        mExecutor.submit(() -> mBridge.executeCallback("upgradeWallet", mWApp.upgradeWallet(
                mVault.getDECrypterElement(), mVault.getData(AppMemoryVault.Type.SEED_PASSPHRASE))));
    }

    /*************************************************************************
     ******************************  COIN ACCOUNTS ***************************
     *************************************************************************/

    /** The coins on offer, as CoinType JSON. */
    public String getApplicationCoins() {
        JSONArray coins = new JSONArray();
        for (CoinType coinType : mWApp.applicationCoins()) {
            coins.put(mBridge.coinTypeToJSON(coinType));
        }
        return coins.toString();
    }

    /**
     * Adds accounts [{coinType, description, path}] (an empty path: the coin's default) with the password of
     * walletAuthentication; the result comes as "addCoins".
     */
    public void addCoins(String coinsJson) {
        mExecutor.submit(() -> {
            AppResult<?> result;
            try {
                JSONArray coins = new JSONArray(coinsJson);
                List<CoinSettings> settings = new ArrayList<>();
                for (int i = 0; i < coins.length(); i++) {
                    JSONObject coin = coins.getJSONObject(i);
                    // A missing coinType makes getString throw, which fails the whole list before
                    // addCoins runs. A missing description or path arrives as null.
                    settings.add(new CoinSettings(CoinID.typeFromId(coin.getString("coinType")),
                            coin.optString("description", null), coin.optString("path", null)));
                }
                result = mWApp.addCoins(settings, mVault.getDECrypterElement());
            } catch (Exception e) {
                result = new AppResult<>(e);
            }
            mBridge.executeCallback("addCoins", result);
        });
    }

    /** The active wallet's accounts and favourite tokens in its sort order, as CoinAccount JSON. */
    public String getCoinAccounts() {
        JSONArray accounts = new JSONArray();
        for (CoinAccount account : mWApp.getAllCoinAccountsSorted()) {
            accounts.put(mBridge.coinAccountToJSON(account));
        }
        return accounts.toString();
    }

    public String getAccount(String accountId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        // An unknown id gives the page null instead of JSON.
        return account != null ? mBridge.accountToJSON(account).toString() : null;
    }

    /** The account's balance of its coin or of one of its sub-types, as Value JSON. */
    public String getBalance(String accountId, String coinTypeId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        return account != null ? mBridge.valueToJSON(account.getBalance(CoinID.typeFromId(coinTypeId))).toString() : null;
    }

    /** An account, or a token's place among the favourites of its account. */
    public void deleteCoinAccount(String accountId, String coinTypeId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        if (account != null) {
            // Pairs the account with a coin type. Whether this deletes the account or one token
            // depends on that type.
            mWApp.deleteCoinAccount(new CoinAccount(account, CoinID.typeFromId(coinTypeId)));
        }
    }

    public void sortAccounts(String accountIdsJson) {
        // Malformed JSON throws an unchecked JSONException out to the caller. Nothing is caught
        // here.
        JSONArray ids = new JSONArray(accountIdsJson);
        List<String> accountIds = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            accountIds.add(ids.getString(i));
        }
        // The order always applies to the active wallet, whichever wallet the ids come from.
        mWApp.sortAccounts(mWApp.getWallet(), accountIds);
    }

    public void refreshAccount(String accountId) {
        mWApp.refreshAccount(mWApp.getWalletAccount(accountId));
    }

    public void resetAccount(String accountId) {
        mWApp.resetAccount(mWApp.getWalletAccount(accountId));
    }

    /** The account's balance in the chosen fiat currency, e.g. "1,234.56 USD"; "" without a rate. */
    public String getFiatBalance(String accountId, String coinTypeId) {
        WalletAccount account = mWApp.getWalletAccount(accountId);
        CoinType coinType = CoinID.typeFromId(coinTypeId);
        AppExchangeRates.ExchangeRate rate = AppExchangeRates.getInstance().getRate(coinType);
        // Gives an empty string, not "0", when the account is unknown or no rate has been fetched
        // for the coin.
        if (account == null || rate == null) {
            return "";
        }
        // Example: 0.5 coins at a rate of 2,469.12 converts to 1,234.56 before formatting. The
        // currency symbol follows after a space.
        return GenericUtils.formatFiatValue(rate.rate.convert(account.getBalance(coinType))) + " "
                + rate.rate.getDestinationType().getSymbol();
    }

    /*************************************************************************
     ******************************  RECEIVE, RATES, SETTINGS ****************
     *************************************************************************/

    /** A QR code of the text as a PNG data URL, size pixels square; null when it cannot be made. */
    public String getQRCode(String content, int size) {
        BufferedImage image = QrUtils.createQRImage(content, size);
        // QrUtils gives null when it cannot build the image, and the page then gets null too.
        if (image == null) {
            return null;
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // The data URL lets the page use the string directly as an image source.
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException e) {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }

    /** The fiat currencies the rates service lists. */
    public String getFiatCurrencies() {
        JSONArray currencies = new JSONArray();
        for (AppExchangeRates.ExchangeRate rate : AppExchangeRates.getInstance().getExchangeRatesLocal()) {
            // Lists only the currencies in the locally held rates.
            currencies.put(rate.currencyCodeId);
        }
        return currencies.toString();
    }

    public String getFiatCurrency() {
        return AppExchangeRates.getInstance().getExchangeCurrencyCode();
    }

    /** Chooses the fiat currency and fetches the coins' rates in it; "exchangeRateUpdate" follows. */
    public void setFiatCurrency(String currencyCode) {
        AppExchangeRates.getInstance().setExchangeCurrencyCode(currencyCode);
        mExecutor.submit(() -> AppExchangeRates.getInstance().updateRatesCrypto());
    }

    /** The settings: {segwit, sort, trustedNodes: {coin id: "host:port"}}. */
    public String getSettings() {
        JSONObject nodes = new JSONObject();
        for (CoinType coinType : mWApp.applicationCoins()) {
            // Only coins with a node the user set appear, as "host:port".
            if (WalletConfig.getInstance().hasUserTrustedNode(coinType)) {
                ServerAddress node = WalletConfig.getInstance().getUserTrustedNode(coinType);
                nodes.put(coinType.getId(), node.getHost() + ":" + node.getPort());
            }
        }
        return new JSONObject().put("segwit", WalletConfig.getInstance().isSegWitEnforced())
                .put("sort", WalletConfig.getInstance().getWalletSortType().name())
                .put("trustedNodes", nodes).toString();
    }

    public void setSegWitEnforced(boolean isEnforced) {
        WalletConfig.getInstance().setSegWitEnforced(isEnforced);
    }

    public void setWalletSortType(String sortType) {
        // valueOf needs the exact enum name, as getSettings reports it with name(). Any other
        // string throws IllegalArgumentException.
        WalletConfig.getInstance().setWalletSortType(WalletConfig.WalletSortType.valueOf(sortType));
    }

    /** A coin's own node instead of its servers (an empty host: back to the servers). */
    public void setTrustedNode(String coinTypeId, String host, int port) {
        CoinType coinType = CoinID.typeFromId(coinTypeId);
        // A null or empty host removes the user's node.
        if (host == null || host.isEmpty()) {
            WalletConfig.getInstance().removeUserTrustedNode(coinType);
        } else {
            WalletConfig.getInstance().setUserTrustedNode(coinType, host, port);
        }
        // Existing connections are reset so the change takes effect without a restart.
        mWApp.resetWalletConnections();
    }

    public String getAppVersion() {
        return App.APP_VERSION;
    }

    public void openExportPrivateKeysTool(String coinTypeId) {
        mBridge.openUrlInBrowser(WalletApplication.getExportPrivateKeysTool(CoinID.typeFromId(coinTypeId)));
    }

    /*************************************************************************
     ******************************  DAPP AND SERVICES BROWSERS **************
     *************************************************************************/

    /** Opens the DApp browser at what the user typed: an address, or words to search for. */
    public void openDAppBrowser(String urlOrSearch) {
        // Surrounding whitespace is trimmed before the window decides between an address and a
        // search.
        SwingUtilities.invokeLater(() -> DAppBrowserWindow.getInstance().openUrl(urlOrSearch.trim()));
    }

    /** The Ethereum account (of the active wallet) that DApps see. */
    public void setDAppAccount(String accountId) {
        SwingUtilities.invokeLater(() -> DAppBrowserWindow.getInstance().chooseWeb3Account(accountId));
    }

    /** Opens the services browser at the services site. */
    public void openServicesBrowser() {
        SwingUtilities.invokeLater(() -> ServicesBrowserWindow.getInstance().showWindow());
    }

    /*************************************************************************
     ******************************  SWEEP, BANNERS, TOKEN SALES *************
     *************************************************************************/

    /**
     * Sweeps a paper wallet's WIF or BIP38 key into the Bitcoin-family account. Its steps come as "sweepStatus"; it
     * ends as "sweepPaperWallet": the error, or the signed sweep, which AppTransaction.broadcastTransaction sends.
     */
    public void sweepPaperWallet(String accountId, String privateKey, String keyPassword) {
        mExecutor.submit(() -> {
            try {
                // Only a SerializedKey.KeyException from parsing the key becomes a BAD_FORMAT
                // callback here. Later outcomes arrive through the listener.
                new SweepWallet(mWApp.getNetwork().getServerClientController(),
                        (BitcoinBaseWallet) mWApp.getWalletAccount(accountId), new SerializedKey(privateKey.trim()),
                        keyPassword, new SweepWallet.OnSweepStatusUpdate() {
                    @Override
                    public void status(SweepWallet.TxStatus status) {
                        sendEvent("sweepStatus", status.name());
                    }

                    @Override
                    public void error(SweepWallet.Error error, AppResult result) {
                        // Passes the sweep's own exception when it has one, and otherwise the
                        // generic exception of the Error.
                        mBridge.executeCallback("sweepPaperWallet", result != null && result.isException()
                                ? result : new AppResult<>(error.toAppException()));
                    }

                    @Override
                    public void complete(AppTransaction appTransaction) {
                        // The transaction is stored before the callback, so the page can broadcast
                        // it as soon as the result arrives.
                        AppTransactionBridge.getInstance(mBridge).setAppTransaction(appTransaction);
                        mBridge.executeCallback("sweepPaperWallet", new AppResult<>(appTransaction));
                    }
                }).startSweeping();
            } catch (SerializedKey.KeyException e) {
                mBridge.executeCallback("sweepPaperWallet", new AppResult<>(SweepWallet.Error.BAD_FORMAT.toAppException()));
            }
        });
    }

    /** A banner of the placement, chosen by weight among those not hidden, as Sponsor JSON; null if none. */
    public String getRandomBanner(String placement) {
        Sponsors.Sponsor banner = AppBanners.getInstance().getRandomBanner(placement);
        return banner != null ? mBridge.sponsorToJSON(banner).toString() : null;
    }

    public String getAllBannersForPlacement(String placement) {
        JSONArray banners = new JSONArray();
        for (Sponsors.Sponsor banner : AppBanners.getInstance().getAllBannersForPlacement(placement)) {
            banners.put(mBridge.sponsorToJSON(banner));
        }
        return banners.toString();
    }

    public void disableBanner(String bannerId) {
        AppBanners.getInstance().disableBanner(bannerId);
    }

    public void clearDisabledBanners() {
        AppBanners.getInstance().clearDisabledBanners();
    }

    /**
     * Starts the token sale of a banner: a TOKEN_SALE transaction from the account, the tokens to accountToId (or,
     * for sales by e-mail, none), which the page goes on with through window.AppTransaction.
     */
    public String createTokenSaleTransaction(String bannerId, String accountFromId, String accountToId) {
        Sponsors.Sponsor banner = AppBanners.getInstance().getBannerById(bannerId);
        WalletAccount from = mWApp.getWalletAccount(accountFromId);
        // A banner without tokenSale is not a token sale, and it gets the same error as an unknown
        // banner or account.
        if (banner == null || banner.tokenSale == null || from == null) {
            return mBridge.appResultToString(new AppResult<>(new IllegalArgumentException("No token sale")));
        }
        AppTransaction.Builder builder = new AppTransaction.Builder()
                .setTransactionCategory(AppTransaction.TransactionCategory.TOKEN_SALE)
                .setAccountFrom(from)
                .setCoinTypeFrom(from.getCoinType())
                .setTokenSale(banner.tokenSale);
        // A null or unknown accountToId leaves the destination unset, as for sales by e-mail.
        WalletAccount to = accountToId != null ? mWApp.getWalletAccount(accountToId) : null;
        if (to != null) {
            builder.setAccountTo(to).setCoinTypeTo(to.getCoinType());
        }
        // The page continues with this stored transaction through window.AppTransaction.
        AppTransactionBridge.getInstance(mBridge).setAppTransaction(builder.build());
        return mBridge.appResultToString(new AppResult<>(true));
    }

    /*************************************************************************
     ******************************  ADDRESS BOOK ****************************
     *************************************************************************/

    private JSONArray addressesToJSON(List<AppAddressBook.AppAddress> addresses) {
        JSONArray json = new JSONArray();
        for (AppAddressBook.AppAddress address : addresses) {
            try {
                // Each entry gets its tags as an array. An entry that fails to convert is logged
                // and left out.
                json.put(mBridge.appAddressToJSON(address).put("tags", new JSONArray(address.tags)));
            } catch (JSONException e) {
                CrashReporter.getInstance().logException(e);
            }
        }
        return json;
    }

    /** The entries with the tag (every entry but the domains' when the tag is empty), with their tags. */
    public String getAddressBook(String tag) {
        AppAddressBook book = AppAddressBook.getInstance();
        // A null or empty tag lists every entry.
        return addressesToJSON(tag == null || tag.isEmpty() ? book.getAllAddresses() : book.getAllAddresses(tag))
                .toString();
    }

    public String getAddressBookTags() {
        return new JSONArray(AppAddressBook.getInstance().getTags()).toString();
    }

    /** Adds the entry of the coin and address, or gives it the name and tag (an entry has one tag at most). */
    public String setAddressName(String coinId, String address, String name, String tag) {
        AppAddressBook book = AppAddressBook.getInstance();
        boolean hasTag = tag != null && !tag.isEmpty();
        try {
            // The tag is checked before anything is written.
            if (hasTag && !book.checkValidTag(tag)) {
                throw new IllegalArgumentException("A tag is made of letters only");
            }
            // The address is parsed by its coin type and stored as that type prints it. An address
            // that fails to parse becomes an error result.
            String entryAddress = CoinID.typeFromId(coinId).newAddress(address).toString();
            book.setAddressName(coinId, entryAddress, name, null, null,
                    hasTag ? new ArrayList<>(Collections.singletonList(tag)) : null);
            return mBridge.appResultToString(new AppResult<>(true));
        } catch (Exception e) {
            return mBridge.appResultToString(new AppResult<Boolean>(e));
        }
    }

    public void removeAddressName(String coinId, String address) {
        AppAddressBook.getInstance().removeAddressName(coinId, address);
    }

    /** Entries of the coin by name, and a domain's address (Unstoppable Domains, FIO names); as "searchAddressBook". */
    public void searchAddressBook(String coinId, String search) {
        mExecutor.submit(() -> mBridge.executeCallback("searchAddressBook",
                AppAddressBook.getInstance().searchWithDomains(CoinID.typeFromId(coinId), search)));
    }

    /** Writes the whole address book (JSON v1) to the file the user picks; as "exportAddressBook". */
    public void exportAddressBook() {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File("address-book.json"));
            // A cancelled chooser returns without any callback.
            if (chooser.showSaveDialog(AppWindow.getInstance()) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            AppResult<Boolean> result;
            try {
                Files.write(chooser.getSelectedFile().toPath(), AppAddressBook.getInstance()
                        .export(Collections.emptyList()).toString().getBytes(StandardCharsets.UTF_8));
                result = new AppResult<>(true);
            } catch (IOException e) {
                result = new AppResult<Boolean>(e);
            }
            mBridge.executeCallback("exportAddressBook", result);
        });
    }

    /** Adds the entries of a JSON v1 file the user picks, in place of the current ones if asked; as "importAddressBook". */
    public void importAddressBook(boolean replace) {
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(AppWindow.getInstance()) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            AppResult<Boolean> result;
            try {
                // The file must hold a JSON array in UTF-8. An unreadable or malformed file gives
                // an error result.
                result = AppAddressBook.getInstance().importFromJsonV1(new JSONArray(new String(
                        Files.readAllBytes(chooser.getSelectedFile().toPath()), StandardCharsets.UTF_8)), replace);
            } catch (IOException | JSONException e) {
                result = new AppResult<Boolean>(e);
            }
            mBridge.executeCallback("importAddressBook", result);
        });
    }

    /*************************************************************************
     ******************************  EVENTS TO THE PAGE **********************
     *************************************************************************/

    private void sendEvent(String method, Object result) {
        try {
            // putOpt leaves out a null result, so such events carry only "method".
            mBridge.sendDataToJS(new JSONObject().put("method", method).putOpt("result", result));
        } catch (JSONException e) {
            log.error(method, e);
        }
    }

    private void sendWalletUpdate() {
        sendEvent("walletUpdate", mBridge.walletToJSON(mWApp.getWallet()));
    }

    private void sendAccountUpdate(WalletAccount account) {
        // an event queued before its wallet left (deleted, wiped, another chosen) would reopen its database
        Wallet wallet = mWApp.getWallet();
        // The identity check also skips an account object that was replaced under the same id.
        if (wallet != null && wallet.getAccount(account.getId()) == account) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }
    }

    @Subscribe
    public void onWalletEvent(WalletEvent event) {
        sendEvent("walletEvent", event.eventType.name());
    }

    @Subscribe
    public void onAppAddressEvent(AppAddressEvent event) {
        // Carries no data. The page fetches the address book again.
        sendEvent("addressBookUpdate", null);
    }

    @Subscribe
    public void onBannersUpdateEvent(AppBanners.UpdateEvent event) {
        sendEvent("bannersUpdate", null);
    }

    private final WalletEventListener mWalletEventListener = new WalletEventListener() {
        @Override
        public void onInitialized() {
            sendWalletUpdate();
        }

        @Override
        public void onWalletAccountAdded(WalletAccount account) {
            sendWalletUpdate();
        }

        @Override
        public void onWalletAccountDeleted(WalletAccount account) {
            sendWalletUpdate();
        }
    };

    private final WalletAccountEventListener mWalletAccountEventListener = new WalletAccountEventListener() {
        @Override
        public void onNewBalance(WalletAccount account) {
            sendAccountUpdate(account);
        }

        @Override
        public void onNewBlock(WalletAccount account) {
            sendAccountUpdate(account);
        }

        @Override
        public void onTransactionConfidenceChanged(WalletAccount account, AbstractTransaction tx) {
            sendAccountUpdate(account);
        }

        @Override
        public void onWalletChanged(WalletAccount account) {
            sendAccountUpdate(account);
        }

        @Override
        public void onWalletReset(WalletAccount account) {
            sendAccountUpdate(account);
        }

        @Override
        public void onConnectivityStatus(WalletAccount account, WalletConnectivityStatus status) {
            sendAccountUpdate(account);
        }

        @Override
        public void onFavoriteAdded(CoinType coinType) {
            // Adding and removing send the same event, and the page fetches the favourites again.
            sendEvent("favoriteUpdate", coinType.getId());
        }

        @Override
        public void onFavoriteRemoved(CoinType coinType) {
            sendEvent("favoriteUpdate", coinType.getId());
        }
    };
}
