package com.evrevia.desktop;

import static com.evrevia.desktop.UiDriver.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.LitecoinMain;

import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.json.JSONObject;
import org.junit.Test;

import standin.AlgodStandIn;
import standin.ElectrumStandIn;
import standin.EthFamilyServer;
import standin.FioStandIn;

/**
 * Sending from the page: BTC with a custom fee, ETH with a gas limit, too much, a sweep of a paper wallet, an ERC-20
 * token reached from its account's screen; LTC and ALGO with their fees before Send, an ALGO note, and a FIO payment's
 * OBT record.
 */
public class SendUiTest {
    private static final String PASSWORD = "correct horse battery";

    @Test
    public void sendsBitcoinAndEtherAndSweepsAPaperWallet() throws Exception {
        ElectrumStandIn electrum = new ElectrumStandIn(BitcoinMain.get());
        EthFamilyServer ethereum = EthFamilyServer.ethereum(1, 0);
        ElectrumStandIn litecoin = new ElectrumStandIn(LitecoinMain.get());
        System.setProperty("evrevia.servers.litecoin.main", "tcp://127.0.0.1:" + litecoin.start(0));
        AlgodStandIn algod = new AlgodStandIn(0);
        System.setProperty("evrevia.servers.algorand.main", "http://127.0.0.1:" + algod.getPort() + "/");
        FioStandIn fio = new FioStandIn(0);
        fio.properties().forEach(System::setProperty);
        UiDriver page = UiDriver.startWithBitcoinAndEther(electrum, ethereum, PASSWORD);

        page.openAccount("bitcoin.main");
        Address own = Address.fromString(BitcoinMain.get(), page.text("receive-address"));
        await(() -> electrum.isSubscribed(ScriptBuilder.createOutputScript(own)));
        // 150_000 satoshis are 0.0015 BTC.
        electrum.fund(ScriptBuilder.createOutputScript(own), 150_000, 1);
        page.awaitText("account-balance", "0.0015 BTC");
        String other = Address.fromKey(BitcoinMain.get(), new ECKey(), Script.ScriptType.P2PKH).toString();

        // more than the balance is refused next to the amount
        page.type("send-address", other);
        // 0.01 BTC is above the 0.0015 BTC balance, so the review refuses it and marks the amount
        // field.
        page.type("send-amount", "0.01");
        page.click("send-review");
        assertTrue(page.text("message").startsWith("Not enough funds"));
        assertEquals("true", page.js("document.getElementById('send-amount').classList.contains('field-error')"));

        // a fee a byte that is not a whole number of satoshis is refused instead of leaving the page waiting
        page.type("send-amount", "0.0005");
        page.type("send-custom-fee", "2.5");
        page.click("send-review");
        // The message is Java's NumberFormatException text for "2.5"; the custom fee must be a
        // whole number.
        page.awaitText("message", "For input string: \"2.5\"");

        // 0.0005 BTC at 20 satoshis a byte: the stand-in accepts it and the balance and history move
        page.type("send-custom-fee", "20");
        send(page, true);
        // The fee is read from the confirmed transaction, so the expected balance does not rest on
        // a guessed fee.
        String fee = page.js("Evrevia.confirming.totalFee.value");
        // 0.0015 − 0.0005 = 0.001 BTC, less the fee actually paid.
        await(() -> page.text("account-balance").equals(BitcoinMain.get().value("0.001")
                .subtract(BitcoinMain.get().value(fee)).toPlainString() + " BTC"));
        // Two rows: the funding and this payment.
        await(() -> page.js("document.querySelectorAll('#history tbody tr').length").equals("2"));

        // a paper wallet's coins move into the account
        ECKey paper = new ECKey();
        // 40_000 satoshis sit at the paper key's own address, outside the wallet.
        electrum.fund(ScriptBuilder.createOutputScript(Address.fromKey(BitcoinMain.get(), paper,
                Script.ScriptType.P2PKH)), 40_000, 2);
        String before = page.text("account-balance");
        page.type("sweep-key", paper.getPrivateKeyAsWiF(BitcoinMain.get()));
        page.click("sweep-start");
        page.awaitShown("screen-confirm");
        // The sweep is confirmed without the wallet's password.
        send(page, false);
        // The amount swept is 40_000 satoshis less a fee not known here, so only a changed balance
        // is awaited.
        await(() -> !page.text("account-balance").equals(before));

        // 0.5 ETH with a gas limit of 21000 at the stand-in's 20 gwei
        page.openAccount("ethereum.main");
        ethereum.fund(page.text("receive-address"), new BigInteger("2000000000000000000"));
        page.awaitText("account-balance", "2 ETH");
        // 21000 gas × 20 gwei = 0.00042 ETH, and 2 − 0.5 − 0.00042 = 1.49958 ETH.
        payEthereum(page, "0.5", "21000", "1.49958 ETH");

        // an ERC-20 token of the coin's list, opened from the account's screen: favourite, balance, payment, history
        String usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7";
        ethereum.deployToken(usdt, "Tether USD", "USDT", 6);
        // The token has 6 decimals, so 5_000_000 units are 5 USDT.
        ethereum.fundToken(usdt, page.text("receive-address"), BigInteger.valueOf(5_000_000));
        // A token's entry carries the token's address followed by ".ethereum.main" as its coin
        // type.
        page.js("document.querySelector('#subtype-list li[data-coin-type=\"" + usdt
                + ".ethereum.main\"] .open-subtype').click()");
        page.click("account-favorite");
        page.awaitText("account-favorite", "Remove from favourites");
        // Balances are otherwise only polled, so a refresh is forced to read the new token
        // balance.
        page.js("Evrevia.refreshAccount()");
        page.awaitText("account-balance", "5 USDT");
        // An empty gas limit leaves the estimate in place; the fee is paid in ETH, so 5 − 1.5
        // leaves exactly 3.5 USDT.
        payEthereum(page, "1.5", "", "3.5 USDT");
        await(() -> page.js("document.querySelectorAll('#history tbody tr').length").equals("1"));

        sendsWithTheirFees(page, litecoin, algod, fio);
    }

    /** Pays amount to a foreign Ethereum address with the gas limit ("": the estimate), then awaits the balance. */
    private static void payEthereum(UiDriver page, String amount, String gasLimit, String balance) throws Exception {
        page.type("send-address", "0x00000000000000000000000000000000000000aa");
        page.type("send-amount", amount);
        page.type("send-gas-limit", gasLimit);
        send(page, true);
        page.awaitText("account-balance", balance);
    }

    /** LTC: the network's fee before Send, and too much once it is added; ALGO: a custom fee and a note; FIO data. */
    private static void sendsWithTheirFees(UiDriver page, ElectrumStandIn litecoin, AlgodStandIn algod,
                                           FioStandIn fio) throws Exception {
        page.addAccount("litecoin.main", PASSWORD);
        page.openAccount("litecoin.main");
        Script own = ScriptBuilder.createOutputScript(Address.fromString(LitecoinMain.get(),
                page.text("receive-address")));
        await(() -> litecoin.isSubscribed(own));
        // 1_000_000 of the coin's smallest units are 0.01 LTC.
        litecoin.fund(own, 1_000_000, 1);
        page.awaitText("account-balance", "0.01 LTC");
        page.type("send-address", Address.fromKey(LitecoinMain.get(), new ECKey(), Script.ScriptType.P2PKH).toString());
        page.type("send-amount", "0.005");
        page.click("send-review");
        page.awaitShown("screen-confirm");
        String fee = page.text("confirm-fee").replace(" LTC", "");
        assertTrue(LitecoinMain.get().value(fee).isPositive());
        // The total must be the amount plus the fee shown, with no other charge.
        assertEquals(LitecoinMain.get().value("0.005").add(LitecoinMain.get().value(fee)).toPlainString() + " LTC",
                page.text("confirm-total"));
        // The confirmation's other button leaves it without sending, so the form can be reviewed
        // again.
        page.js("document.querySelector('#screen-confirm button:not(#confirm-send)').click()");
        // 0.00999 LTC alone fits the 0.01 LTC balance, so any refusal must come from the fee added
        // on top.
        page.type("send-amount", "0.00999");
        page.click("send-review");
        await(() -> page.text("message").startsWith("Not enough funds"));
        assertEquals("true", page.js("document.getElementById('send-amount').classList.contains('field-error')"));

        // 0.1 ALGO with a fee of 0.002 and a note, as algod records it; the history reads "−0.102 ALGO"
        page.addAccount("algorand.main", PASSWORD);
        page.openAccount("algorand.main");
        // 1_000_000 microalgos are 1 ALGO.
        algod.fund(page.text("receive-address"), BigInteger.valueOf(1_000_000));
        page.awaitText("account-balance", "0.9 ALGO");
        String payee = new com.algorand.algosdk.account.Account().getAddress().toString();
        page.type("send-address", payee);
        page.type("send-amount", "0.1");
        page.type("send-custom-fee", "0.002");
        page.type("send-message", "a note");
        page.click("send-review");
        page.awaitShown("screen-confirm");
        // 0.1 + 0.002 = 0.102 ALGO.
        assertEquals("0.1 ALGO 0.002 ALGO 0.102 ALGO", page.text("confirm-amount") + " " + page.text("confirm-fee")
                + " " + page.text("confirm-total"));
        send(page, true);
        // The payee is new, so the first transaction listed for it is this payment.
        JSONObject paid = new JSONObject(new String(new URL("http://127.0.0.1:" + algod.getPort() + "/v1/account/"
                + payee + "/transactions").openStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("transactions").getJSONObject(0);
        // 0.002 ALGO is 2000 microalgos.
        assertEquals(2000, paid.getInt("fee"));
        // The record holds the note in Base64.
        assertEquals("a note", new String(Base64.getDecoder().decode(paid.getString("noteb64")),
                StandardCharsets.UTF_8));
        // The history writes the sign as the Unicode minus "−", which an ASCII hyphen will not
        // match.
        await(() -> page.js("document.querySelector('#history td:nth-child(2)').textContent").equals("−0.102 ALGO"));

        // 5 FIO from alice@stand to bob@stand, with a memo: the payment's OBT record
        page.addAccount("fio.main", PASSWORD);
        // A second FIO account at another path gives the payment a payee inside the same wallet.
        page.addAccount("fio.main", "M/44H/235H/1H", PASSWORD);
        // Index 1 is the account just added, the second FIO entry of the list.
        page.js("Evrevia.showWallet(); document.querySelectorAll('#account-list li[data-coin-type=\"fio.main\"] "
                + ".open-account')[1].click()");
        String bob = page.text("receive-address");
        fio.registerAddress("bob@stand", bob);
        // openAccount takes the first FIO entry, so this account is the payer.
        page.openAccount("fio.main");
        fio.registerAddress("alice@stand", page.text("receive-address"));
        // 100_000_000_000 units are 100 FIO at 10^9 units per FIO.
        fio.fund(page.text("receive-address"), 100_000_000_000L);
        page.awaitText("account-balance", "100 FIO"); // the next poll (a Refresh now would drop the connection)
        page.type("send-address", bob);
        page.type("send-amount", "5");
        page.type("send-fio-address", "bob@stand");
        page.type("send-fio-memo", "for the pizza");
        send(page, true);
        await(() -> fio.obtRecords().size() == 1);
        assertEquals("alice@stand bob@stand", fio.obtRecords().get(0).getString("payer_fio_address") + " "
                + fio.obtRecords().get(0).getString("payee_fio_address"));
    }

    /** Reviews the form (unless the confirmation is on screen), confirms and waits for the broadcast. */
    private static void send(UiDriver page, boolean withPassword) throws Exception {
        // The review is skipped only while the confirmation screen is showing, as after the sweep.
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
