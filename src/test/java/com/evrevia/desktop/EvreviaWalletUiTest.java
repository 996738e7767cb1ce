package com.evrevia.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.app.WalletApplication;
import com.evrevia.core.util.FileUtils;
import com.evrevia.desktop.components.AppPasswordTextField;
import com.evrevia.desktop.dialogs.ConfirmRecoveryPhraseDialog;
import com.evrevia.desktop.dialogs.CreateWalletDialog;
import com.evrevia.desktop.dialogs.PasswordDialog;
import com.evrevia.desktop.dialogs.RestoreWalletDialog;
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
import javax.swing.text.JTextComponent;

import org.bitcoinj.crypto.MnemonicCode;
import org.junit.Test;

/**
 * The program as a person starts it (EvreviaWallet.main, under Xvfb): the page from the resources, then a wallet
 * created through the secure dialogs, which WalletApplication lists again after a restart. Its own JVM (see the
 * pom's ui-tests execution): the data folders are under target/ui-test.
 */
public class EvreviaWalletUiTest {
    private static final String PASSWORD = "correct horse battery";
    private static final String BAD_CHECKSUM = "abandon abandon abandon abandon abandon abandon abandon abandon "
            + "abandon abandon abandon abandon";

    private Browser mBrowser;

    @Test
    public void createsAWalletThroughTheSecureDialogs() throws Exception {
        FileUtils.deleteRecursive(new File(System.getenv("XDG_DATA_HOME"), App.NAME)); // no wallet yet
        EvreviaWallet.main(new String[0]);
        mBrowser = find(AppWindow.getInstance(), BrowserView.class, view -> true).get(0).getBrowser();
        await(() -> "true".equals(js("var welcome = document.getElementById('screen-welcome'); "
                + "welcome !== null && !welcome.hidden")));

        List<String> phrase = Arrays.asList(js("WalletApplication.createRecoveryPhrase()").split(" "));
        assertEquals(24, phrase.size());
        MnemonicCode.INSTANCE.check(phrase); // a valid BIP39 phrase

        js("document.getElementById('create-wallet').click()");
        CreateWalletDialog create = awaitDialog(CreateWalletDialog.class);
        String seed = find(create, JTextPane.class,
                pane -> MnemonicCode.INSTANCE.getWordList().containsAll(Arrays.asList(pane.getText().split(" ")))).get(0).getText();
        click(create, "I have safely stored my recovery phrase.");
        click(create, "Next");

        ConfirmRecoveryPhraseDialog confirm = awaitDialog(ConfirmRecoveryPhraseDialog.class);
        for (String word : seed.split(" ")) {
            click(confirm, word);
        }
        click(confirm, "Confirm");

        PasswordDialog password = awaitDialog(PasswordDialog.class);
        SwingUtilities.invokeAndWait(() -> find(password, AppPasswordTextField.class, field -> true)
                .forEach(field -> field.setText(PASSWORD)));
        click(password, "OK");

        await(() -> "1".equals(js("document.querySelectorAll('#wallet-list li').length")));
        String walletId = js("document.querySelector('#wallet-list li').getAttribute('data-wallet-id')");

        // a phrase whose checksum is wrong is refused, and the dialog stays
        js("document.querySelector('#screen-wallets button[onclick*=restore]').click()");
        RestoreWalletDialog restore = awaitDialog(RestoreWalletDialog.class);
        SwingUtilities.invokeAndWait(() -> find(restore, JTextPane.class, JTextComponent::isEditable).get(0)
                .setText(BAD_CHECKSUM));
        click(restore, "OK");
        assertTrue(find(restore, JTextPane.class, pane -> pane.isShowing()
                && pane.getText().startsWith("Recovery phrase is not valid")).size() == 1);
        assertTrue(restore.isShowing());
        click(restore, "Cancel");
        assertFalse(restore.isShowing());

        // after a restart the wallet is read from its file
        WalletApplication.deinit();
        assertEquals(Arrays.asList(walletId), new ArrayList<>(WalletApplication.factory().getWallets().keySet()));
    }

    private String js(String script) {
        return mBrowser.executeJavaScriptAndReturnValue(script).getStringValue();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static <T extends Window> T awaitDialog(Class<T> type) throws Exception {
        List<T> shown = new ArrayList<>();
        await(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    shown.add(type.cast(window));
                }
            }
            return !shown.isEmpty();
        });
        return shown.get(0);
    }

    /** Clicks the first shown button with that text, on the EDT. */
    private static void click(Container container, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class,
                button -> button.isShowing() && text.equals(button.getText())).get(0).doClick());
    }

    private static <T> List<T> find(Container container, Class<T> type, Predicate<T> filter) {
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
