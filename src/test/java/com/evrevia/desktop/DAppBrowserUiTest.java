/*
 * Drives the desktop UI against a local Ethereum server and a local DApp site through a single
 * long scenario. The test funds the account on the server and opens the DApp in the DApp browser.
 * There it checks authorisation, balance lookup, personal_sign recovery, a confirmed and a
 * cancelled eth_sendTransaction, and the accountsChanged event. It then opens the services site in
 * the services browser, reads the accounts and sends through the main page's confirm screen. Each
 * step waits on page text or dialogs, because the windows update asynchronously.
 */
package com.evrevia.desktop;

import static com.evrevia.desktop.UiDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.desktop.dialogs.AuthorizeDialogSDK;
import com.evrevia.desktop.windows.DAppBrowserWindow;
import com.evrevia.desktop.windows.ServicesBrowserWindow;

import java.awt.Window;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.UIManager;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import standin.DAppSiteStandIn;
import standin.ElectrumStandIn;
import standin.EthFamilyServer;

/**
 * The stand-in DApp in the DApp browser: accounts after authorisation, a signed message, a sent and a cancelled send,
 * the account chosen in the page;
 * the stand-in services site in the services browser: accounts and a sent transaction.
 */
public class DAppBrowserUiTest {
    private static final String PASSWORD = "correct horse battery";
    private static final String PAYEE = "0x00000000000000000000000000000000000000aa";
    /**
     * 0.25 ETH in wei (10^18 wei per ether).
     */
    private static final BigInteger QUARTER_ETH = new BigInteger("250000000000000000");

    @Test
    public void dappAndServicesGetAccountsSignaturesAndConfirmedTransactions() throws Exception {
        EthFamilyServer ethereum = EthFamilyServer.ethereum(1, 0);
        DAppSiteStandIn site = new DAppSiteStandIn(0);
        // Must be set before the UI starts so that the services browser opens the local site.
        System.setProperty("evrevia.services.url", site.servicesUrl());
        UiDriver page = UiDriver.startWithBitcoinAndEther(new ElectrumStandIn(BitcoinMain.get()), ethereum, PASSWORD);
        page.openAccount("ethereum.main");
        String own = page.text("receive-address");
        // 10^18 wei, which the page shows as 1 ETH.
        ethereum.fund(own, new BigInteger("1000000000000000000"));
        page.awaitText("account-balance", "1 ETH");

        page.js("Evrevia.showWallet()");
        page.type("dapp-url", site.dappUrl());
        page.click("dapp-open");
        UiDriver dapp = UiDriver.inWindow(UiDriver.awaitDialog(DAppBrowserWindow.class));
        // Waits until the provider object is injected and the page's send button exists, before
        // clicking anything.
        await(() -> "true".equals(dapp.js("window.ethereum !== undefined && "
                + "document.getElementById('send') !== null")));

        // no account until the user allows the site
        dapp.click("accounts");
        answer("No");
        dapp.awaitText("accounts-result", "error 4001: Not authorized");
        dapp.click("accounts");
        answer("Yes");
        dapp.awaitText("accounts-result", "[\"" + own + "\"]");
        dapp.click("balance"); // through the wallet to the coin's server
        // The balance comes back as a 0x-prefixed hex quantity of the funded wei.
        dapp.awaitText("balance-result", "0xde0b6b3a7640000");

        // personal_sign after the password: the signature recovers to the account
        dapp.click("sign");
        AuthorizeDialogSDK authorize = UiDriver.awaitDialog(AuthorizeDialogSDK.class);
        UiDriver.type(authorize, PASSWORD);
        UiDriver.click(authorize, "Authorize");
        // "0x" plus 130 hex characters is 65 bytes: r (32), s (32) and v (1).
        await(() -> dapp.text("sign-result").length() == 132);
        byte[] signature = Hex.decode(dapp.text("sign-result").substring(2));
        byte[] message = "Sign in to the stand-in DApp".getBytes(StandardCharsets.UTF_8);
        byte[] hash = HashUtil.sha3(org.bouncycastle.util.Arrays.concatenate(
                ("\u0019Ethereum Signed Message:\n" + message.length).getBytes(StandardCharsets.UTF_8), message));
        // v is 27 or 28, so subtracting 27 gives the recovery id. The uncompressed key is then
        // hashed without its first byte.
        ECKey signer = ECKey.recoverFromSignature(signature[64] - 27, new ECKey.ECDSASignature(
                new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))), Sha256Hash.wrap(hash), false);
        // Of the 64 hex characters of the hash, those after the first 24 are the 20-byte address.
        assertEquals(own.toLowerCase(), "0x" + Hex.toHexString(HashUtil.sha3(
                Arrays.copyOfRange(signer.getPubKey(), 1, 65))).substring(24));

        // eth_sendTransaction, confirmed in the main page: the DApp gets the hash, the stand-in the coins
        dapp.type("to", PAYEE);
        dapp.type("value", QUARTER_ETH.toString());
        dapp.click("send");
        page.awaitShown("screen-confirm");
        assertEquals("0.25 ETH", page.text("confirm-amount"));
        page.click("confirm-send");
        assertTrue(page.unlock(PASSWORD));
        page.awaitText("message", "The transaction is sent.");
        await(() -> dapp.text("send-result").matches("0x[0-9a-f]{64}"));
        // The server's balance for the payee shows that the coins moved.
        assertEquals(QUARTER_ETH, ethereum.getBalance(PAYEE));

        // a cancelled confirmation is the DApp's rejection
        dapp.click("send");
        page.awaitShown("screen-confirm");
        // Clicks the confirm screen's other button, which cancels the send.
        page.js("document.querySelector('#screen-confirm button:not(#confirm-send)').click()");
        dapp.awaitText("send-result", "error 4001: User rejected the request");
        // The payee still holds only the first 0.25 ETH.
        assertEquals(QUARTER_ETH, ethereum.getBalance(PAYEE));

        // another Ethereum account chosen in the page: the allowed DApp hears accountsChanged
        page.addAccount("ethereum.main", "M/44H/60H/1H", PASSWORD);
        // Sets the page's account selector to the first option whose address differs from the
        // DApp's current one, fires onchange by hand, and returns that address.
        String other = page.js("var select = document.getElementById('dapp-account'); "
                + "var address = function (id) { return JSON.parse(WalletAccount.getReceiveAddress(id)).address; }; "
                + "select.value = Array.from(select.options).filter(function (option) { "
                + "return address(option.value) !== '" + own + "'; })[0].value; "
                + "select.onchange(); address(select.value)");
        dapp.awaitText("accounts-changed", "changed to " + other);

        // the services site of evrevia.services.url is an SDK host: its accounts, then a send confirmed in the page
        page.click("services-open");
        UiDriver services = UiDriver.inWindow(UiDriver.awaitDialog(ServicesBrowserWindow.class));
        await(() -> "true".equals(services.js("window.EvreviaServices !== undefined && "
                + "document.getElementById('call') !== null")));
        services.click("call");
        await(() -> services.text("result").contains("\"address\":\"" + own + "\""));
        // Picks the id of the account whose address is the funded one, for use in the
        // sendTransaction request.
        String account = services.js("JSON.parse(document.getElementById('result').textContent).filter("
                + "function (account) { return account.address === '" + own + "'; })[0].id");
        services.type("fn", "sendTransaction");
        services.type("data", "{\"category\": \"transfer\", \"coinAccountFrom\": {\"id\": \"" + account
                + "\", \"coinType\": {\"id\": \"ethereum.main\"}}, \"receiverAddress\": \"" + PAYEE
                + "\", \"sendValue\": \"0.1\"}");
        services.click("call");
        page.awaitShown("screen-confirm");
        page.click("confirm-send");
        assertTrue(page.unlock(PASSWORD));
        // The services result is a quoted 64-hex hash without "0x", unlike the DApp's result.
        await(() -> services.text("result").matches("\"[0-9a-f]{64}\""));
        // 0.25 + 0.1 = 0.35 ETH in total at the payee.
        assertEquals(new BigInteger("350000000000000000"), ethereum.getBalance(PAYEE));
    }

    /** Answers the DApp browser's question whether to authorize the site. */
    private static void answer(String button) throws Exception {
        // The look and feel's localised text for the Yes or No button.
        String text = UIManager.getString("OptionPane." + button.toLowerCase() + "ButtonText");
        // A one-element array lets the lambda hand the found dialog out.
        JDialog[] question = new JDialog[1];
        // The assignment inside the match captures the dialog, and its non-null check keeps the
        // match true.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> window instanceof JDialog
                && window.isShowing() && ((JDialog) window).getTitle().equals("Authorize 127.0.0.1")
                && (question[0] = (JDialog) window) != null));
        UiDriver.click(question[0], text);
    }
}
