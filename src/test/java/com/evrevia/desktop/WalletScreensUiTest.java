package com.evrevia.desktop;

import static com.evrevia.desktop.UiDriver.await;
import static com.evrevia.desktop.UiDriver.awaitDialog;
import static com.evrevia.desktop.UiDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.desktop.dialogs.PasswordDialog;
import com.evrevia.desktop.dialogs.RecoveryPhraseDialog;

import java.math.BigInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.bitcoinj.core.Address;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.Test;

import standin.ElectrumStandIn;
import standin.EthFamilyServer;

/**
 * The wallet's screens against the Electrum and Ethereum stand-ins: accounts, their balances, receive and history,
 * then renaming, a new password and deleting the wallet.
 */
public class WalletScreensUiTest {
    private static final String PASSWORD = "correct horse battery";
    private static final String NEW_PASSWORD = "staple battery horse";

    @Test
    public void accountsReceiveHistoryAndTheWalletsPassword() throws Exception {
        ElectrumStandIn electrum = new ElectrumStandIn(BitcoinMain.get());
        System.setProperty("evrevia.servers.bitcoin.main", "tcp://127.0.0.1:" + electrum.start(0));
        EthFamilyServer ethereum = EthFamilyServer.ethereum(1, 0);
        System.setProperty("evrevia.servers.ethereum.main", "http://127.0.0.1:" + ethereum.getPort() + "/");
        UiDriver page = UiDriver.start();
        page.createWallet(PASSWORD);
        page.js("document.querySelector('#wallet-list .unlock-wallet').click()");
        assertTrue(page.unlock(PASSWORD));
        page.awaitShown("screen-wallet");

        addAccount(page, "bitcoin.main");
        addAccount(page, "ethereum.main");

        // Bitcoin: the funding shows as balance and history; the receive address and its coin URI
        openAccount(page, "bitcoin.main");
        String address = page.js("document.getElementById('receive-address').textContent");
        assertEquals("bitcoin:" + address, page.js("document.getElementById('receive-uri').textContent"));
        assertTrue(page.js("document.getElementById('receive-qr').src").startsWith("data:image/png;base64,"));
        electrum.fund(ScriptBuilder.createOutputScript(Address.fromString(BitcoinMain.get(), address)), 150_000, 1);
        await(() -> page.js("document.getElementById('account-balance').textContent").equals("0.0015 BTC"));
        await(() -> page.js("document.querySelectorAll('#history tbody tr').length").equals("1"));
        page.click("filter-sent");
        assertEquals("0", page.js("document.querySelectorAll('#history tbody tr').length"));
        page.click("filter-receive");
        assertEquals("1", page.js("document.querySelectorAll('#history tbody tr').length"));

        // Ethereum
        openAccount(page, "ethereum.main");
        ethereum.fund(page.js("document.getElementById('receive-address').textContent"),
                new BigInteger("2000000000000000000"));
        await(() -> page.js("document.getElementById('account-balance').textContent").equals("2 ETH"));

        // rename, then a new password: the old one no longer unlocks, the new one does
        page.js("Evrevia.showWallet()");
        page.js("document.getElementById('wallet-new-name').value = 'Savings'");
        page.click("rename-wallet");
        assertEquals("Savings", page.js("document.getElementById('wallet-name').textContent"));
        page.click("change-password");
        assertTrue(page.unlock(PASSWORD));
        PasswordDialog newPassword = awaitDialog(PasswordDialog.class);
        UiDriver.type(newPassword, NEW_PASSWORD);
        click(newPassword, "OK");
        await(() -> page.js("document.getElementById('message').textContent").equals("The password is changed."));
        page.click("show-seed");
        assertFalse(page.unlock(PASSWORD));
        assertTrue(page.unlock(NEW_PASSWORD));
        click(awaitDialog(RecoveryPhraseDialog.class), "OK");

        // deleting the wallet, confirmed in the page's dialog, leaves none
        page.js("setTimeout(function () { document.getElementById('delete-wallet').click(); }, 0)");
        JDialog confirm = awaitDialog(JDialog.class);
        assertTrue(UiDriver.find(confirm, JOptionPane.class, pane -> true).size() == 1);
        click(confirm, "OK");
        page.awaitShown("screen-welcome");
    }

    private static void addAccount(UiDriver page, String coinId) throws Exception {
        page.js("document.getElementById('add-coin-type').value = '" + coinId + "'");
        page.click("add-coin");
        assertTrue(page.unlock(PASSWORD));
        await(() -> page.js("document.querySelector('#account-list li[data-coin-type=\"" + coinId + "\"]') !== null")
                .equals("true"));
    }

    private static void openAccount(UiDriver page, String coinId) throws Exception {
        page.js("Evrevia.showWallet()");
        page.js("document.querySelector('#account-list li[data-coin-type=\"" + coinId + "\"] .open-account').click()");
        page.awaitShown("screen-account");
        await(() -> page.js("document.getElementById('account-status').textContent").equals("connected"));
    }
}
