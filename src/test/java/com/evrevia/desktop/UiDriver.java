package com.evrevia.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.util.FileUtils;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.dialogs.ConfirmRecoveryPhraseDialog;
import com.evrevia.desktop.dialogs.CreateWalletDialog;
import com.evrevia.desktop.dialogs.PasswordDialog;
import com.evrevia.desktop.dialogs.UnlockWalletDialog;
import com.evrevia.desktop.windows.AppWindow;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.bitcoinj.crypto.MnemonicCode;

import standin.ElectrumStandIn;
import standin.EthFamilyServer;

/**
 * Drives the program as a person would: the page through its JavaScript (clicks, typing), the Swing secure dialogs
 * through their buttons and fields. The UI tests run under Xvfb, each class in a JVM of its own.
 */
public class UiDriver {
    private final Browser mBrowser;

    /**
     * Starts the program with no wallet (its data folder under XDG_DATA_HOME is removed first). The pom gives each UI
     * test JVM its own java.io.tmpdir, where JUnique keeps the lock of the one running instance.
     */
    public static UiDriver start() throws Exception {
        // Each start removes the data folder, so the program always starts without a wallet.
        FileUtils.deleteRecursive(new File(System.getenv("XDG_DATA_HOME"), App.NAME));
        EvreviaWallet.main(new String[0]);
        UiDriver driver = new UiDriver(find(AppWindow.getInstance(), BrowserView.class, view -> true).get(0)
                .getBrowser());
        // The welcome screen marks the page as loaded, so callers can script it at once.
        driver.awaitShown("screen-welcome");
        return driver;
    }

    /**
     * Starts the program pointed at the Electrum (Bitcoin) and Ethereum stand-ins, with a new wallet of the password,
     * unlocked and holding a Bitcoin and an Ethereum account.
     */
    public static UiDriver startWithBitcoinAndEther(ElectrumStandIn electrum, EthFamilyServer ethereum,
                                                    String password) throws Exception {
        System.setProperty("evrevia.servers.bitcoin.main", "tcp://127.0.0.1:" + electrum.start(0));
        System.setProperty("evrevia.servers.ethereum.main", "http://127.0.0.1:" + ethereum.getPort() + "/");
        UiDriver page = start();
        page.openNewWallet(password);
        page.addAccount("bitcoin.main", password);
        page.addAccount("ethereum.main", password);
        return page;
    }

    private UiDriver(Browser browser) {
        mBrowser = browser;
    }

    /** Drives the page of another window of the program (the DApp or services browser). */
    public static UiDriver inWindow(Container window) {
        return new UiDriver(find(window, BrowserView.class, view -> true).get(0).getBrowser());
    }

    public String js(String script) {
        // Callers compare every result as a string, such as "true", "false" or "2".
        return mBrowser.executeJavaScriptAndReturnValue(script).getStringValue();
    }

    public void click(String elementId) {
        // The id goes inside single quotes, so it must contain no quote.
        js("document.getElementById('" + elementId + "').click()");
    }

    public void awaitShown(String elementId) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // A missing element counts as not shown, so the wait goes on instead of the script
        // failing.
        while (!"true".equals(js("(function (element) { return element !== null && !element.hidden; })"
                + "(document.getElementById('" + elementId + "'))"))) {
            // A time-out reports the page's message, where the program puts its errors.
            assertTrue(elementId + " is not shown; message: " + js("(function (message) { return message ? message.textContent : ''; })"
                    + "(document.getElementById('message'))"),
                    System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /** Creates a wallet through CreateWalletDialog, ConfirmRecoveryPhraseDialog and PasswordDialog; its id. */
    public String createWallet(String password) throws Exception {
        // The count is taken first, so the wait below needs exactly one more wallet.
        int wallets = Integer.parseInt(js("JSON.parse(WalletApplication.getWallets()).length"));
        js("document.querySelector('button[onclick=\"Evrevia.createWallet()\"]:not([hidden])').click()");
        CreateWalletDialog create = awaitDialog(CreateWalletDialog.class);
        // The phrase pane is the one whose every word is in the BIP39 list; an empty pane splits
        // into [""] and is never picked.
        String seed = find(create, JTextPane.class,
                pane -> MnemonicCode.INSTANCE.getWordList().containsAll(Arrays.asList(pane.getText().split(" "))))
                .get(0).getText();
        click(create, "I have safely stored my recovery phrase.");
        click(create, "Next");

        ConfirmRecoveryPhraseDialog confirm = awaitDialog(ConfirmRecoveryPhraseDialog.class);
        // The words are clicked in order; a repeated word clicks the first shown button with that
        // text each time.
        for (String word : seed.split(" ")) {
            click(confirm, word);
        }
        click(confirm, "Confirm");

        PasswordDialog passwordDialog = awaitDialog(PasswordDialog.class);
        type(passwordDialog, password);
        click(passwordDialog, "OK");

        await(() -> Integer.parseInt(js("document.querySelectorAll('#wallet-list li').length")) == wallets + 1);
        // The new wallet must be the last one the list returns.
        return js("JSON.parse(WalletApplication.getWallets()).pop().id");
    }

    /** A new wallet, unlocked and on screen. */
    public void openNewWallet(String password) throws Exception {
        createWallet(password);
        // This unlocks the first wallet of the list, so callers run it with only one wallet.
        js("document.querySelector('#wallet-list .unlock-wallet').click()");
        assertTrue(unlock(password));
        awaitShown("screen-wallet");
    }

    /** Adds an account of the coin from the wallet screen, unlocking with the password. */
    public void addAccount(String coinId, String password) throws Exception {
        addAccount(coinId, null, password);
    }

    /** Adds an account of the coin at the derivation path (null: the coin's default path). */
    public void addAccount(String coinId, String path, String password) throws Exception {
        type("add-coin-type", coinId);
        if (path != null) {
            type("add-coin-path", path);
        }
        click("add-coin");
        assertTrue(unlock(password));
        awaitText("message", "The account is added.");
        // The account must also appear in the list, not only in the message.
        assertEquals("true", js("document.querySelector('#account-list li[data-coin-type=\"" + coinId + "\"]') "
                + "!== null"));
    }

    /** Opens the account screen of the coin's account and waits for its connection. */
    public void openAccount(String coinId) throws Exception {
        js("Evrevia.showWallet()");
        js("document.querySelector('#account-list li[data-coin-type=\"" + coinId + "\"] .open-account').click()");
        awaitShown("screen-account");
        // Waiting for "connected" makes balances and addresses read afterwards come from the
        // server.
        awaitText("account-status", "connected");
    }

    /** Waits for the element's text; a time-out says the text it had. */
    public void awaitText(String elementId, String expected) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!text(elementId).equals(expected)) {
            assertTrue(elementId + " is \"" + text(elementId) + "\", not \"" + expected + "\"; message: "
                    + text("message"), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    public String text(String elementId) {
        return js("document.getElementById('" + elementId + "').textContent");
    }

    /** Sets the value of a field of the page (an input or a select) and fires its events, as a person's typing would. */
    public void type(String elementId, String value) {
        // The value goes inside single quotes, so it must contain no quote or backslash. Both
        // input and change are fired, and the trailing 0 gives the script a result.
        js("(function (field) { field.value = '" + value + "'; field.dispatchEvent(new Event('input')); "
                + "field.dispatchEvent(new Event('change')); })(document.getElementById('" + elementId + "')); 0");
    }

    /** Types the password in UnlockWalletDialog and clicks Unlock; whether the dialog let it through. */
    public boolean unlock(String password) throws Exception {
        UnlockWalletDialog unlock = awaitDialog(UnlockWalletDialog.class);
        type(unlock, password);
        click(unlock, "Unlock");
        // The check runs as soon as the click returns, so an unlock that closes the dialog later
        // reads as refused.
        return !unlock.isShowing();
    }

    /**
     * The condition is polled every 100 ms for up to 60 s; an exception it throws ends the wait at
     * once.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    public static <T extends Window> T awaitDialog(Class<T> type) throws Exception {
        List<T> shown = new ArrayList<>();
        // A failed pass adds nothing, so the list is filled only on the pass that ends the wait.
        await(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    shown.add(type.cast(window));
                }
            }
            return !shown.isEmpty();
        });
        // If several are showing, the first in Window.getWindows() order is returned.
        return shown.get(0);
    }

    /** Sets the text of every password field of the dialog. */
    public static void type(Container dialog, String text) throws Exception {
        // Every password field gets the same text, such as a password and its repeat.
        SwingUtilities.invokeAndWait(() -> find(dialog, AppPasswordTextField.class, field -> true)
                .forEach(field -> field.setText(text)));
    }

    /** Clicks the first shown button with that text, on the EDT. */
    public static void click(Container container, String text) throws Exception {
        // With no shown button of that text, get(0) throws and invokeAndWait rethrows it as an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class,
                button -> button.isShowing() && text.equals(button.getText())).get(0).doClick());
    }

    /**
     * Depth first: a matching container is listed before its descendants, and the search stays
     * within this container's components.
     */
    public static <T> List<T> find(Container container, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && filter.test(type.cast(component))) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type, filter));
            }
        }
        return found;
    }
}
