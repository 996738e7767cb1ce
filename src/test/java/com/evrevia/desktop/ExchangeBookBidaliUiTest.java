/*
 * Exercises the exchange, address book and gift card payment screens of the page against local
 * servers for Bitcoin, Ethereum, the exchanges and web services, all started in start() on free
 * ports. start() builds one shared wallet, and every test drives that same page through the
 * UiDriver kept in sPage, so each test begins by navigating to its own screen. Swing dialogs such
 * as the file chooser and BidaliWindow are reached through UiDriver.awaitDialog and searched for
 * their components.
 */
package com.evrevia.desktop;

import static com.evrevia.desktop.UiDriver.await;
import static com.evrevia.desktop.UiDriver.awaitDialog;
import static com.evrevia.desktop.UiDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.desktop.windows.BidaliWindow;
import com.google.common.collect.ImmutableMap;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;

import java.io.File;
import java.math.BigInteger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ElectrumStandIn;
import standin.EthFamilyServer;
import standin.ExchangeStandIn;
import standin.WebServicesStandIn;

/** From the page: an exchange to its completion, the address book, and a Bidali gift card payment. */
public class ExchangeBookBidaliUiTest {
    private static final String PASSWORD = "correct horse battery";
    /**
     * Held for the whole class so the tests can fund addresses, mine blocks and read balances on
     * the same servers the program talks to.
     */
    private static ElectrumStandIn sBitcoin;
    private static EthFamilyServer sEthereum;
    private static WebServicesStandIn sWeb;
    private static UiDriver sPage;

    /** A wallet with a BTC account holding 1 BTC and an ETH account holding 2 ETH. */
    @BeforeClass
    public static void start() throws Exception {
        // Each server's address goes into a system property before UiDriver.start launches the
        // program; start(0) picks a free port and returns it for the URL.
        sBitcoin = new ElectrumStandIn(BitcoinMain.get());
        System.setProperty("evrevia.servers.bitcoin.main", "tcp://127.0.0.1:" + sBitcoin.start(0));
        sEthereum = EthFamilyServer.ethereum(1, 0);
        System.setProperty("evrevia.servers.ethereum.main", "http://127.0.0.1:" + sEthereum.getPort() + "/");
        ExchangeStandIn exchange = new ExchangeStandIn();
        exchange.attach(BitcoinMain.get(), sBitcoin);
        exchange.attach(EthereumMain.get(), sEthereum, 1);
        exchange.start(0);
        // The exchange and web service servers hand over their own property map, copied into the
        // system properties in one pass.
        exchange.properties().forEach(System::setProperty);
        sWeb = new WebServicesStandIn(0);
        sWeb.properties().forEach(System::setProperty);
        sPage = UiDriver.start();
        sPage.openNewWallet(PASSWORD);
        sPage.addAccount("bitcoin.main", PASSWORD);
        sPage.addAccount("ethereum.main", PASSWORD);
        sPage.openAccount("bitcoin.main");
        Script own = ScriptBuilder.createOutputScript(Address.fromString(BitcoinMain.get(),
                sPage.text("receive-address")));
        // Funding waits until the wallet has subscribed to its receive script, so the funding
        // reaches an address the wallet is already watching.
        await(() -> sBitcoin.isSubscribed(own));
        // 100_000_000 satoshis is the 1 BTC the balance then shows.
        sBitcoin.fund(own, 100_000_000, 1);
        sPage.awaitText("account-balance", "1 BTC");
        sPage.openAccount("ethereum.main");
        // 2000000000000000000 wei is 2 ETH, the text awaited next.
        sEthereum.fund(sPage.text("receive-address"), new BigInteger("2000000000000000000"));
        sPage.awaitText("account-balance", "2 ETH");
    }

    @Test
    public void bitcoinIsExchangedForEtherAndTheHistoryFollowsItToComplete() throws Exception {
        sPage.click("nav-exchange");
        // Setting a select's value from script fires no change event, so selectExchange is called
        // by hand to load the market line.
        sPage.js("document.getElementById('exchange-id').value = 'changelly'; Evrevia.selectExchange()");
        await(() -> sPage.text("exchange-market").equals("1 BTC = 15 ETH, at least 0.001 BTC, at most 1 BTC"));
        // under the exchange's minimum: refused before any deposit
        sPage.type("exchange-amount-from", "0.0005");
        sPage.js("Evrevia.exchangeAmount(true)");
        sPage.click("exchange-review");
        assertEquals("The minimum amount is at least 0.001 BTC (0.015 ETH)", sPage.text("message"));
        sPage.type("exchange-amount-from", "0.1");
        sPage.js("Evrevia.exchangeAmount(true)");
        // At 1 BTC = 15 ETH, 0.1 BTC gives 0.1 × 15 = 1.5 ETH in the receiving field.
        assertEquals("1.5", sPage.js("document.getElementById('exchange-amount-to').value"));
        sPage.click("exchange-review");
        sPage.awaitShown("screen-confirm");
        assertEquals("0.1 BTC", sPage.text("confirm-amount"));
        sPage.click("confirm-send");
        assertTrue(sPage.unlock(PASSWORD));
        sPage.awaitText("message", "The transaction is sent.");

        sPage.click("nav-exchange");
        String status = "document.querySelector('#exchange-history li').getAttribute('data-status')";
        // Each poll clicks the update button and then reads the first history entry's data-status;
        // the status reaches "1" first and reaches "2" only after mine() adds a block.
        await(() -> "1".equals(sPage.js("document.querySelector('.exchange-update').click(); " + status)));
        sBitcoin.mine();
        await(() -> "2".equals(sPage.js("document.querySelector('.exchange-update').click(); " + status)));
        assertEquals("changelly: 0.1 BTC → 1.5 ETH, complete",
                sPage.js("document.querySelector('#exchange-history li span').textContent"));
    }

    @Test
    public void theShapeShiftSignInWindowGetsTheExchangesTokenAndSignOutDropsIt() throws Exception {
        sPage.click("nav-exchange");
        sPage.js("document.getElementById('exchange-id').value = 'shapeshift'; Evrevia.selectExchange()");
        // The sign-in goes through the exchange's own page, so the test waits for the logout
        // button instead of stepping through that page.
        sPage.click("exchange-login");
        // the sign-in page redirects with a code, traded for the token that the exchange's calls then take
        sPage.awaitShown("exchange-logout");
        assertEquals("true", sPage.js("AppExchange.isAuthenticated('shapeshift')"));
        await(() -> sPage.text("exchange-market").equals("1 BTC = 15 ETH, at least 0.001 BTC, at most 1 BTC"));
        sPage.click("exchange-logout");
        // Signing out is checked at once, then the login button must come back.
        assertEquals("false", sPage.js("AppExchange.isAuthenticated('shapeshift')"));
        sPage.awaitShown("exchange-login");
    }

    @Test
    public void anAddressBookEntryIsFoundByTagAndDomainAndSurvivesExportAndImport() throws Exception {
        // Both addresses come from fresh random keys, so they never clash with entries kept from
        // earlier runs or tests.
        String alice = Address.fromKey(BitcoinMain.get(), new ECKey(), Script.ScriptType.P2PKH).toString();
        String domain = Address.fromKey(BitcoinMain.get(), new ECKey(), Script.ScriptType.P2PKH).toString();
        String entry = "document.querySelector('#book-list li span').textContent";
        sPage.click("nav-address-book");
        sPage.js("document.getElementById('book-coin').value = 'bitcoin.main'");
        sPage.type("book-address", alice);
        sPage.type("book-name", "Alice");
        sPage.type("book-tag", "friends");
        sPage.click("book-save");
        // The tag filter is set and the list redrawn by script, and the only entry shown must
        // carry the friends tag.
        sPage.js("document.getElementById('book-tags').value = 'friends'; Evrevia.showAddressBook()");
        assertEquals("Alice (bitcoin.main): " + alice + " [friends]", sPage.js(entry));

        // The web services server resolves alice.crypto to the second address for BTC, so the
        // search result shows the domain name with that address.
        sWeb.putDomain("alice.crypto", "0x00000000000000000000000000000000000000aa", ImmutableMap.of("BTC", domain));
        sPage.type("book-search", "alice.crypto");
        sPage.click("book-search-button");
        await(() -> ("alice.crypto (bitcoin.main): " + domain).equals(sPage.js(entry)));
        // Clearing the search brings back the stored entries before the export.
        sPage.type("book-search", "");

        File file = new File(System.getProperty("java.io.tmpdir"), "address-book.json");
        sPage.click("book-export");
        choose(file);
        sPage.awaitText("message", "The address book is exported.");
        // Both rows are removed so the list is empty and anything shown after the import must come
        // from the file.
        sPage.js("document.querySelector('#book-list li[data-address=\"" + domain + "\"] .book-remove').click()");
        sPage.js("document.querySelector('#book-list li[data-address=\"" + alice + "\"] .book-remove').click()");
        assertEquals("0", sPage.js("document.querySelectorAll('#book-list li').length"));
        sPage.click("book-import");
        choose(file);
        sPage.awaitText("message", "The address book is imported.");
        assertEquals("Alice (bitcoin.main): " + alice + " [friends]", sPage.js(entry));

        // picking the entry fills the send form of the BTC account
        sPage.js("document.querySelector('#book-list .book-pay').click()");
        sPage.awaitShown("screen-account");
        assertEquals(alice, sPage.js("document.getElementById('send-address').value"));
    }

    @Test
    public void aBidaliPaymentRequestIsPreparedAndBroadcast() throws Exception {
        String payee = "0x00000000000000000000000000000000000000bb";
        sPage.click("nav-bidali");
        BidaliWindow window = awaitDialog(BidaliWindow.class);
        // The gift card page runs in its own browser inside BidaliWindow, driven directly instead
        // of through UiDriver.
        Browser bidali = find(window, BrowserView.class, view -> true).get(0).getBrowser();
        // The form is filled only once the currency list has loaded both options; before that,
        // setting ETH would not stick.
        await(() -> "true".equals(bidali.executeJavaScriptAndReturnValue(
                "document.getElementById('currency') !== null && currency.options.length === 2").getStringValue()));
        // Submitting the form with a charge id hands the payment request to the main page, which
        // opens screen-bidali.
        bidali.executeJavaScriptAndReturnValue("currency.value = 'ETH'; amount.value = '0.25'; "
                + "document.getElementById('value').value = '25 USD'; address.value = '" + payee + "'; "
                + "document.getElementById('charge-id').value = 'charge-7'; document.getElementById('pay-button').click()");
        sPage.awaitShown("screen-bidali");
        assertEquals("Amazon.com gift card 25 USD", sPage.text("bidali-product"));
        sPage.click("bidali-pay");
        sPage.awaitShown("screen-confirm");
        assertEquals(payee, sPage.text("confirm-address"));
        sPage.click("confirm-send");
        assertTrue(sPage.unlock(PASSWORD));
        sPage.awaitText("message", "The transaction is sent.");
        // 0.25 ETH is 250000000000000000 wei, and the payee's balance on the Ethereum server holds
        // exactly that after the broadcast.
        assertEquals(new BigInteger("250000000000000000"), sEthereum.getBalance(payee));
    }

    /** Picks the file in the file chooser the page opened. */
    private static void choose(File file) throws Exception {
        JDialog dialog = awaitDialog(JDialog.class);
        // The chooser is touched on the event dispatch thread; approveSelection accepts the file
        // as a click on the approve button would, and the page then does the export or import.
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class, c -> true).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
