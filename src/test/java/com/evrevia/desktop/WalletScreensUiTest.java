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
import org.bitcoinj.script.Script;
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
        EthFamilyServer ethereum = EthFamilyServer.ethereum(1, 0);
        UiDriver page = UiDriver.startWithBitcoinAndEther(electrum, ethereum, PASSWORD);

        // Bitcoin: the funding shows as balance and history; the receive address and its coin URI
        page.openAccount("bitcoin.main");
        String address = page.text("receive-address");
        assertEquals("bitcoin:" + address, page.text("receive-uri"));
        // The QR code is set as an inline PNG data URI, so checking the start of its src needs no
        // network.
        assertTrue(page.js("document.getElementById('receive-qr').src").startsWith("data:image/png;base64,"));
        Script script = ScriptBuilder.createOutputScript(Address.fromString(BitcoinMain.get(), address));
        // Funding waits for the wallet's subscription to the script, so the new coins reach it as
        // a notification rather than arriving before it listens.
        await(() -> electrum.isSubscribed(script));
        electrum.fund(script, 150_000, 1);
        // 150,000 satoshis at 100,000,000 per bitcoin is 0.0015 BTC.
        page.awaitText("account-balance", "0.0015 BTC");
        await(() -> page.js("document.querySelectorAll('#history tbody tr').length").equals("1"));
        page.click("filter-sent");
        // The single funding is incoming, so the sent filter shows no rows and the receive filter
        // shows it again.
        assertEquals("0", page.js("document.querySelectorAll('#history tbody tr').length"));
        page.click("filter-receive");
        assertEquals("1", page.js("document.querySelectorAll('#history tbody tr').length"));

        // added as offered it has its legacy, SegWit and native SegWit addresses; Settings' SegWit picks the receive one
        assertEquals("3", page.js("String(document.getElementById('receive-scheme').options.length)"));
        // On mainnet a leading 3 is a P2SH address and a leading 1 a legacy P2PKH one, so the
        // SegWit switch in Settings moves the receive address from wrapped SegWit to legacy.
        assertTrue(address.startsWith("3"));
        page.js("Evrevia.showSettings()");
        page.click("segwit");
        page.openAccount("bitcoin.main");
        assertTrue(page.text("receive-address").startsWith("1"));

        // Ethereum
        page.openAccount("ethereum.main");
        ethereum.fund(page.text("receive-address"),
                new BigInteger("2000000000000000000"));
        page.awaitText("account-balance", "2 ETH");

        // rename, then a new password: the old one no longer unlocks, the new one does
        page.js("Evrevia.showWallet()");
        page.type("wallet-new-name", "Savings");
        page.click("rename-wallet");
        assertEquals("Savings", page.text("wallet-name"));
        page.click("change-password");
        // Changing the password first asks for the current one, and only then shows the dialog for
        // the new one.
        assertTrue(page.unlock(PASSWORD));
        PasswordDialog newPassword = awaitDialog(PasswordDialog.class);
        UiDriver.type(newPassword, NEW_PASSWORD);
        click(newPassword, "OK");
        page.awaitText("message", "The password is changed.");
        page.click("show-seed");
        // Showing the seed asks for the password again, which is how the change is checked.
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
}
