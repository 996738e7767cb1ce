package com.evrevia.desktop;

import static com.evrevia.desktop.UiDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.coins.BitcoinMain;

import java.math.BigInteger;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.Test;

import standin.ElectrumStandIn;
import standin.EthFamilyServer;

/**
 * Sending from the page: BTC with a custom fee, ETH with a gas limit, too much, a sweep of a paper wallet, and an
 * ERC-20 token reached from its account's screen.
 */
public class SendUiTest {
    private static final String PASSWORD = "correct horse battery";

    @Test
    public void sendsBitcoinAndEtherAndSweepsAPaperWallet() throws Exception {
        ElectrumStandIn electrum = new ElectrumStandIn(BitcoinMain.get());
        EthFamilyServer ethereum = EthFamilyServer.ethereum(1, 0);
        UiDriver page = UiDriver.startWithBitcoinAndEther(electrum, ethereum, PASSWORD);

        page.openAccount("bitcoin.main");
        Address own = Address.fromString(BitcoinMain.get(), page.text("receive-address"));
        await(() -> electrum.isSubscribed(ScriptBuilder.createOutputScript(own)));
        electrum.fund(ScriptBuilder.createOutputScript(own), 150_000, 1);
        page.awaitText("account-balance", "0.0015 BTC");
        String other = Address.fromKey(BitcoinMain.get(), new ECKey(), Script.ScriptType.P2PKH).toString();

        // more than the balance is refused next to the amount
        page.type("send-address", other);
        page.type("send-amount", "0.01");
        page.click("send-review");
        assertTrue(page.text("message").startsWith("Not enough funds"));
        assertEquals("true", page.js("document.getElementById('send-amount').classList.contains('field-error')"));

        // 0.0005 BTC at 20 satoshis a byte: the stand-in accepts it and the balance and history move
        page.type("send-amount", "0.0005");
        page.type("send-custom-fee", "20");
        send(page, true);
        String fee = page.js("Evrevia.confirming.totalFee.value");
        await(() -> page.text("account-balance").equals(BitcoinMain.get().value("0.001")
                .subtract(BitcoinMain.get().value(fee)).toPlainString() + " BTC"));
        await(() -> page.js("document.querySelectorAll('#history tbody tr').length").equals("2"));

        // a paper wallet's coins move into the account
        ECKey paper = new ECKey();
        electrum.fund(ScriptBuilder.createOutputScript(Address.fromKey(BitcoinMain.get(), paper,
                Script.ScriptType.P2PKH)), 40_000, 2);
        String before = page.text("account-balance");
        page.type("sweep-key", paper.getPrivateKeyAsWiF(BitcoinMain.get()));
        page.click("sweep-start");
        page.awaitShown("screen-confirm");
        send(page, false);
        await(() -> !page.text("account-balance").equals(before));

        // 0.5 ETH with a gas limit of 21000 at the stand-in's 20 gwei
        page.openAccount("ethereum.main");
        ethereum.fund(page.text("receive-address"), new BigInteger("2000000000000000000"));
        page.awaitText("account-balance", "2 ETH");
        payEthereum(page, "0.5", "21000", "1.49958 ETH");

        // an ERC-20 token of the coin's list, opened from the account's screen: favourite, balance, payment, history
        String usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7";
        ethereum.deployToken(usdt, "Tether USD", "USDT", 6);
        ethereum.fundToken(usdt, page.text("receive-address"), BigInteger.valueOf(5_000_000));
        page.js("document.querySelector('#subtype-list li[data-coin-type=\"" + usdt
                + ".ethereum.main\"] .open-subtype').click()");
        page.click("account-favorite");
        page.awaitText("account-favorite", "Remove from favourites");
        page.js("Evrevia.refreshAccount()");
        page.awaitText("account-balance", "5 USDT");
        payEthereum(page, "1.5", "", "3.5 USDT");
        await(() -> page.js("document.querySelectorAll('#history tbody tr').length").equals("1"));
    }

    /** Pays amount to a foreign Ethereum address with the gas limit ("": the estimate), then awaits the balance. */
    private static void payEthereum(UiDriver page, String amount, String gasLimit, String balance) throws Exception {
        page.type("send-address", "0x00000000000000000000000000000000000000aa");
        page.type("send-amount", amount);
        page.type("send-gas-limit", gasLimit);
        send(page, true);
        page.awaitText("account-balance", balance);
    }

    /** Reviews the form (unless the confirmation is on screen), confirms and waits for the broadcast. */
    private static void send(UiDriver page, boolean withPassword) throws Exception {
        if (!"false".equals(page.js("document.getElementById('screen-confirm').hidden"))) {
            page.click("send-review");
            page.awaitShown("screen-confirm");
        }
        page.click("confirm-send");
        if (withPassword) {
            assertTrue(page.unlock(PASSWORD));
        }
        page.awaitText("message", "The transaction is sent.");
    }
}
