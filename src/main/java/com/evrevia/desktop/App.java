/*
 * Holds the desktop app's global switches and build identity, and prepares the environment at
 * startup. init points AppConfig at per-user data and cache folders, sets the client identifier,
 * configures the embedded Chromium browser and applies the native Swing look and feel.
 * initializeApplicationComponents reads DEBUG, so it must run after the command-line flags are
 * set. createBrowser builds browser instances with spell checking and zoom turned off.
 */
package com.evrevia.desktop;

import com.evrevia.app.AppConfig;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.util.Trace;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.SpellCheckerService;

import java.io.File;

import javax.swing.UIManager;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

public class App {
    /**
     * Mutable flags, set from command-line arguments in EvreviaWallet.main before init runs.
     */
    public static boolean DEBUG = false;
    public static boolean LOCAL_UI = false;
    public static boolean EMULATE_BRODCAST_TRANSACTION = false;
    public static final String NAME = "Evrevia";
    public static final String CODENAME = "CNM";
    public static int APP_BUILD_NUMBER = 22;
    public static String APP_VERSION = "v1.3.0";
    /**
     * JSON array of release notes, newest first, with one object per release holding a version and
     * a list of text lines.
     */
    public static String APP_WHATS_NEW = "[{\"version\" : \"1.3.0\" , \"text\" : [\"Secure Dialogs\", \"DApp Browser\", \"FIO Integration (Token Support, Requests, Data, Addresses)\" , \"New Service: Bidali\", \"UI improvements and bug fixes\", \"Monero (XMR) hard fork support\", \"Zcash (ZEC) hard fork support\" ]},{\"version\" : \"1.2.4\" , \"text\" : [\"UI improvements & bug fixes\" ]},{\"version\" : \"1.2.3\" , \"text\" : [\"New Exchange: CoinSwitch\", \"Notification Banners\" , \"What's New text in the 'About' prompt\" , \"UI improvements & bug fixes\" ]},{\"version\" : \"1.2.2\" , \"text\" : [\"UI improvements\"]},{\"version\" : \"1.2.1\" , \"text\" : [\"Sweep Bitcoin based blockchains\" , \"Filter Transactions\"]},{\"version\" : \"1.2.0\" , \"text\" : [\"Support for Multiple Wallets from different seed phrases\", \"Performance and other improvements\"]},{\"version\" : \"1.1.1\" , \"text\" : [\"UTXO control (Labels/Output selection)\", \"Support for Unstoppable Domains\"]},{\"version\" : \"1.1.0\" , \"text\" : [\"Added coins: Monero, Ripple\", \"Manually add ERC20 tokens\"]}]";



    public static void init(){

        // Resources dirs
        AppDirs appDirs = AppDirsFactory.getInstance();
        // The appdirs library resolves both folders per user from the app name alone, with no
        // version or author component.
        String appRootFolder = appDirs.getUserDataDir(App.NAME, null, null);
        String appCacheFolder = appDirs.getUserCacheDir(App.NAME, null, null);
        // Every wallet path below lives under the same user data folder; only CacheDir uses the
        // cache folder.
        AppConfig.WalletFileOldUri = new File(appRootFolder, "wallet").toURI();
        AppConfig.TXCacheFolderOldUri = new File(appRootFolder, "wallet_db" + File.separator + "cache").toURI();
        AppConfig.WalletDBOldUri = new File(appRootFolder, "wallet_db").toURI();
        AppConfig.WalletsDir = new File(appRootFolder, "wallets");
        AppConfig.WalletsDBDir = new File(appRootFolder, "db");
        AppConfig.CacheDir = new File(appCacheFolder);
        AppConfig.ClientVersion = App.APP_BUILD_NUMBER;
        // For example, build 22 on macOS gives APP_VERSION followed by _22_macos. Any system not
        // detected as Windows or macOS is reported as linux.
        AppConfig.ClientVersionAndId = App.APP_VERSION + "_" + App.APP_BUILD_NUMBER + "_" + (GenericUtils.isWindows()?"windows":GenericUtils.isMacOsX()?"macos":"linux");
        AppConfig.LoadWalletAsync = false;

        // JX Browser config
        BrowserPreferences.setChromiumSwitches("--disable-google-traffic");
        // Chromium's working files go into a jxBrowser folder under the user data folder.
        System.setProperty("jxbrowser.chromium.dir", new File(appRootFolder,"jxBrowser").getAbsolutePath());

        // Native UI
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // A failure only prints the stack trace; the default Swing look and feel stays in
            // place and startup continues.
            e.printStackTrace();
        }

    }

    public static void initializeApplicationComponents(){
        // Trace
        if(DEBUG && AppConfig.DEVELOP){
            Trace.init(App.CODENAME);
        }
    }


    public static Browser createBrowser(){
        Browser browser = new Browser();
        SpellCheckerService spellCheckerService = browser.getContext().getSpellCheckerService();
        spellCheckerService.setEnabled(false);
        browser.setZoomEnabled(false);
        return browser;
    }

}
