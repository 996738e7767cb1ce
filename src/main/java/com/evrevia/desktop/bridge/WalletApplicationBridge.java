package com.evrevia.desktop.bridge;

import com.evrevia.app.AppBanners;
import com.evrevia.app.AppHelper;
import com.evrevia.app.AppMemoryVault;
import com.evrevia.app.AppResult;
import com.evrevia.app.SeedInfo;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.WalletConnectivityStatus;
import com.evrevia.core.wallet.WalletEventListener;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.desktop.dialogs.CreateWalletDialog;
import com.evrevia.desktop.dialogs.PasswordDialog;
import com.evrevia.desktop.dialogs.RecoveryPhraseDialog;
import com.evrevia.desktop.dialogs.RestoreWalletDialog;
import com.evrevia.desktop.dialogs.UnlockWalletDialog;
import com.evrevia.events.AppAddressEvent;
import com.evrevia.events.WalletEvent;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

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
    private static final int RECOVERY_PHRASE_ENTROPY_BYTES = 32; // 24 words
    private static WalletApplicationBridge mInstance = null;
    private final EvreviaBridge mBridge;
    private final WalletApplication mWApp;
    private final AppMemoryVault mVault = AppMemoryVault.getInstance();
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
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
        mWApp.setWalletAccountEventListener(mWalletAccountEventListener);
        mWApp.setWalletEventListener(mWalletEventListener);
        EventBus.getDefault().register(this);
        mWApp.startExchangeRatesUpdater();
    }

    /*************************************************************************
     ******************************  SECURE DIALOGS **************************
     *************************************************************************/

    /** Opens CreateWalletDialog; its result comes as "createWallet". */
    public void createWallet() {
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
        mIsChangeAuthentication = isChangeAuthentication;
        SwingUtilities.invokeLater(() -> new UnlockWalletDialog(walletId, isChangeAuthentication));
    }

    /** Opens RecoveryPhraseDialog (after walletAuthentication); its result comes as "showSeed". */
    public void showSeed(String walletId) {
        SwingUtilities.invokeLater(() -> new RecoveryPhraseDialog(walletId));
    }

    public String createRecoveryPhrase() {
        byte[] entropy = new byte[RECOVERY_PHRASE_ENTROPY_BYTES];
        new SecureRandom().nextBytes(entropy);
        try {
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

    /** The password that UnlockWalletDialog checked; in a change of password it is the old one. */
    public void setActiveDecrypterElement(DECrypterElement deCrypterElement) {
        mVault.setDECrypterElement(mIsChangeAuthentication ? AppMemoryVault.Type.DECRYPTER_ELEMENT_OLD
                : AppMemoryVault.Type.DECRYPTER_ELEMENT, deCrypterElement);
    }

    /** The new password of a change, beside the old one that unlocked the wallet. */
    public void setNewDecrypterElement(DECrypterElement deCrypterElement) {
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
            if (!mVault.hasData(AppMemoryVault.Type.SEED) || mVault.getDECrypterElement() == null) {
                result = new AppResult<>(new IllegalStateException("No recovery phrase or password was given"));
            } else {
                result = mWApp.createWallet(mVault.getData(AppMemoryVault.Type.SEED),
                        mVault.getData(AppMemoryVault.Type.SEED_PASSPHRASE), mVault.getDECrypterElement(), true);
            }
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

    /*************************************************************************
     ******************************  EVENTS TO THE PAGE **********************
     *************************************************************************/

    private void sendEvent(String method, Object result) {
        try {
            mBridge.sendDataToJS(new JSONObject().put("method", method).putOpt("result", result));
        } catch (JSONException e) {
            log.error(method, e);
        }
    }

    @Subscribe
    public void onWalletEvent(WalletEvent event) {
        sendEvent("walletEvent", event.eventType.name());
    }

    @Subscribe
    public void onAppAddressEvent(AppAddressEvent event) {
        sendEvent("addressBookUpdate", null);
    }

    @Subscribe
    public void onBannersUpdateEvent(AppBanners.UpdateEvent event) {
        sendEvent("bannersUpdate", null);
    }

    private final WalletEventListener mWalletEventListener = new WalletEventListener() {
        @Override
        public void onInitialized() {
            sendEvent("walletUpdate", mBridge.walletToJSON(mWApp.getWallet()));
        }

        @Override
        public void onWalletAccountAdded(WalletAccount account) {
            sendEvent("walletUpdate", mBridge.walletToJSON(mWApp.getWallet()));
        }

        @Override
        public void onWalletAccountDeleted(WalletAccount account) {
            sendEvent("walletUpdate", mBridge.walletToJSON(mWApp.getWallet()));
        }
    };

    private final WalletAccountEventListener mWalletAccountEventListener = new WalletAccountEventListener() {
        @Override
        public void onNewBalance(WalletAccount account) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }

        @Override
        public void onNewBlock(WalletAccount account) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }

        @Override
        public void onTransactionConfidenceChanged(WalletAccount account, AbstractTransaction tx) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }

        @Override
        public void onWalletChanged(WalletAccount account) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }

        @Override
        public void onWalletReset(WalletAccount account) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }

        @Override
        public void onConnectivityStatus(WalletAccount account, WalletConnectivityStatus status) {
            sendEvent("accountUpdate", mBridge.accountStatusToJSON(account));
        }

        @Override
        public void onFavoriteAdded(CoinType coinType) {
            sendEvent("favoriteUpdate", coinType.getId());
        }

        @Override
        public void onFavoriteRemoved(CoinType coinType) {
            sendEvent("favoriteUpdate", coinType.getId());
        }
    };
}
