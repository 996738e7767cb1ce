/*
 * The class set-up builds one wallet with a BTC and an ETH account, serves both chains and the
 * exchange on the local host, and waits until the BTC account holds one coin; the three tests
 * share that state and the wallet registered in WalletApplication. Each test gets an Exchanger
 * from AppExchange by exchange id, loads the supported coins, sets an amount and prepares an
 * exchange AppTransaction. Only the first test broadcasts, then follows the deposit through
 * AppExchangeHistory until the ether arrives. Most asserted amounts follow from the rate of 15 ETH
 * per BTC checked there.
 */
package com.evrevia.app;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.SecureString;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.exchange.shapeshift.data.ShapeShiftMarketInfo;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.net.HttpURLConnection;
import java.net.URL;

import org.bitcoinj.core.Address;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ElectrumStandIn;
import standin.EthFamilyServer;
import standin.ExchangeStandIn;

/**
 * Exchanges between the Bitcoin and Ethereum accounts of a wallet through the exchange stand-in, driven as the
 * bridge drives them: AppExchange's Exchanger picks the pair and amount, an exchange AppTransaction sends the deposit.
 */
public class AppExchangeTest {
    private static final String PHRASE =
            "zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo wrong";
    /** Where OAuthWindow catches the sign-in's redirect. */
    private static final String REDIRECT = "https://www.wallet-vendor.example/shapeshift/auth";
    private static final BitcoinMain BTC = BitcoinMain.get();
    private static final EthereumMain ETH = EthereumMain.get();

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ElectrumStandIn sBitcoin;
    private static EthFamilyServer sEthereum;
    private static ExchangeStandIn sExchange;
    private static ServerClientController sController;
    private static WalletAccount sBtc;
    private static WalletAccount sEth;

    /** The program's set-up (EvreviaWallet.main), a wallet with one BTC and an ETH account, the stand-ins. */
    @BeforeClass
    public static void start() throws Exception {
        SweepWalletTest.configureTheFolders(tmp);
        sBitcoin = new ElectrumStandIn(BTC);
        // The port that start returns is the one the BTC ServerAddress below points at.
        int bitcoinPort = sBitcoin.start(0);
        sEthereum = EthFamilyServer.ethereum(1, 0);
        sExchange = new ExchangeStandIn();
        sExchange.attach(BTC, sBitcoin);
        sExchange.attach(ETH, sEthereum, 1);
        sExchange.start(0);
        // Copies the exchange's properties into the system properties, where the code under test
        // can read them.
        sExchange.properties().forEach(System::setProperty);

        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder("accounts"));
        sBtc = wallet.createAccount(DerivationSpec.of(BTC), true, null);
        sEth = wallet.createAccount(DerivationSpec.of(ETH), true, null);
        // Registers the wallet in WalletApplication, so the app-level classes the tests drive see
        // these two accounts.
        WalletApplication.factory().setWallet(wallet);
        // 100,000,000 satoshis make one bitcoin, the balance the await below waits for.
        sBitcoin.fund(ScriptBuilder.createOutputScript(Address.fromString(BTC, sBtc.getReceiveAddress().toString())),
                100_000_000, 101);
        sController = new ServerClientController("test", ImmutableList.of(
                new CoinAddress(BTC, new ServerAddress("127.0.0.1", bitcoinPort, false)),
                new CoinAddress(ETH, new ServerAddress("127.0.0.1", sEthereum.getPort(), false))),
                ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        sController.setCacheDir(tmp.newFolder("controller"), 1 << 20);
        sController.startAsync(sBtc);
        sController.startAsync(sEth);
        // The tests need the funded BTC balance and a live ETH connection, so the set-up blocks
        // until both hold.
        await("the accounts' sync", () -> sBtc.getBalance().equals(BTC.oneCoin()) && sEth.isConnected());
    }

    @AfterClass
    public static void stop() throws Exception {
        // The controller's clients are stopped before the servers they talk to are closed.
        sController.stopAllAsync();
        sExchange.close();
        sBitcoin.close();
        sEthereum.close();
        WalletApplication.deinit();
    }

    private static AppTransaction exchangeTransaction(Exchanger exchanger) {
        return new AppTransaction.Builder().setExchanger(exchanger).build();
    }

    @Test
    public void bitcoinIsExchangedForEtherOnceTheDepositIsInABlock() throws Exception {
        // updateSupportedCoins must succeed before the pair, the offered targets and the market
        // info are read.
        Exchanger exchanger = AppExchange.getInstance().getExchanger("changelly");
        assertTrue(exchanger.updateSupportedCoins().isSuccess());
        assertEquals(BTC, exchanger.getFrom().coinType);
        assertEquals(ETH, exchanger.getTo().coinType);
        assertEquals("LTC and DGB are unavailable", 2, exchanger.getAccountsOrCoinTypesTo().size());
        // In this market one BTC buys 15 ETH; at least 0.001 BTC and at most 1 BTC can be sent.
        ShapeShiftMarketInfo info = exchanger.getMarketInfo();
        assertEquals(ETH.value("15"), info.rate.convert(BTC.oneCoin()));
        assertEquals(BTC.value("0.001"), info.minimum);
        assertEquals(BTC.value("1"), info.limit);

        // 0.1 BTC at 15 ETH per BTC gives the 1.5 ETH asserted as the receive value and, later, as
        // the withdrawal.
        exchanger.setExchangeValueFrom(BTC.value("0.1"));
        AppTransaction transaction = exchangeTransaction(exchanger);
        AppResult<?> prepared = transaction.prepareTransaction();
        assertTrue(prepared.getErrorMessage(), prepared.isSuccess());
        assertEquals(ETH.value("1.5"), transaction.getReceiveValue());
        AppResult<CryptoTransaction> sent = transaction.broadcastTransaction(null);
        assertTrue(sent.getErrorMessage(), sent.isSuccess());

        // The broadcast stored the exchange in AppExchangeHistory; index 0 holds it because this
        // is the only test that broadcasts.
        AppExchangeTransaction stored = AppExchangeHistory.getInstance().getAllExchangeTransactions().get(0);
        assertEquals("changelly", stored.exchange);
        assertEquals(transaction.getAddressTo(), stored.depositAddress);
        // The deposit's tx id must be that of the first transaction the Bitcoin server accepted.
        assertEquals(sBitcoin.accepted().get(0).getTxId().toString(), stored.depositTx);
        assertEquals(BTC.value("0.1"), stored.depositAmount);
        // The coin id, deposit address and deposit tx id identify the stored exchange in each
        // history call below.
        String[] key = {BTC.getId(), stored.depositAddress.toString(), stored.depositTx};

        // in the mempool the deposit is received; in a block it is paid out
        AppExchangeHistory.getInstance().updateExchangeTransactionStatus(key[0], key[1], key[2]);
        // Before mining the deposit is only in the mempool, so the status stops at processing.
        assertEquals(AppExchangeTransaction.STATUS_PROCESSING,
                AppExchangeHistory.getInstance().getExchangeTransaction(key[0], key[1], key[2]).status);
        // Mining puts the deposit in a block; the next update then finds the exchange complete,
        // with the ether sent to the ETH account's receive address.
        sBitcoin.mine();
        AppExchangeHistory.getInstance().updateExchangeTransactionStatus(key[0], key[1], key[2]);
        AppExchangeTransaction done = AppExchangeHistory.getInstance().getExchangeTransaction(key[0], key[1], key[2]);
        assertEquals(AppExchangeTransaction.STATUS_COMPLETE, done.status);
        assertEquals(sEth.getReceiveAddress(), done.withdrawAddress);
        assertEquals(ETH.value("1.5"), done.withdrawAmount);
        // The withdraw tx id may carry a 0x prefix, which is stripped before the account looks the
        // transaction up.
        await("the ether and its transaction", () -> sEth.getBalance().equals(ETH.value("1.5"))
                && sEth.getTransaction(done.withdrawTx.replaceFirst("^0x", "")) != null);
    }

    @Test
    public void anAmountUnderTheMinimumIsRefused() throws Exception {
        Exchanger exchanger = AppExchange.getInstance().getExchanger("coinswitch");
        assertTrue(exchanger.updateSupportedCoins().isSuccess());
        exchanger.setExchangeValueFrom(BTC.value("0.0005"));
        AppResult<?> prepared = exchangeTransaction(exchanger).prepareTransaction();
        // 0.0005 BTC is under the 0.001 BTC minimum; 0.001 BTC at 15 ETH per BTC gives the 0.015
        // ETH in the message.
        assertEquals("The minimum amount is at least 0.001 BTC (0.015 ETH)", prepared.getErrorMessage());

        // nor does the exchange take the order
        Exception refused = assertThrows(Exception.class,
                () -> exchanger.getNormalTx(sEth.getReceiveAddress(), sBtc.getReceiveAddress(), false));
        // This message comes from the exchange's own refusal of the order, not from the app's
        // check above.
        assertEquals("Amount below the minimum of 0.001 BTC", refused.getMessage());
    }

    @Test
    public void shapeShiftTradesWithTheAccessTokenItGotForACode() throws Exception {
        AppExchange appExchange = AppExchange.getInstance();
        Exchanger exchanger = appExchange.getExchanger("shapeshift");
        // Without an access token the exchanger is refused until a sign-in.
        assertFalse(appExchange.isAuthenticated("shapeshift"));
        assertEquals("Unauthorized: sign in to ShapeShift first", exchanger.updateSupportedCoins().getErrorMessage());

        // the sign-in page that OAuthWindow loads redirects to its redirect URL with the code
        HttpURLConnection page = (HttpURLConnection) new URL(appExchange.getOAuthUrl("shapeshift", REDIRECT))
                .openConnection();
        // Redirects are not followed, so the Location header of the sign-in page's reply can be
        // read; the code is everything after code=.
        page.setInstanceFollowRedirects(false);
        String location = page.getHeaderField("Location");
        assertTrue(location, location.startsWith(REDIRECT + "?code="));
        String code = location.substring(location.indexOf("code=") + "code=".length());
        // Trading the code for an access token authorizes the exchanger for the calls below.
        assertTrue(appExchange.updateAccessTokenFromCode("shapeshift", code).isSuccess());
        assertTrue(appExchange.isAuthenticated("shapeshift"));

        // a fixed-amount order: the deposit that buys 0.3 ETH
        assertTrue(exchanger.updateSupportedCoins().isSuccess());
        // A fixed receive amount: 0.3 ETH at 15 ETH per BTC needs the 0.02 BTC deposit asserted as
        // the send value.
        exchanger.setExchangeValueTo(ETH.value("0.3"));
        AppTransaction transaction = exchangeTransaction(exchanger);
        AppResult<?> prepared = transaction.prepareTransaction();
        assertTrue(prepared.getErrorMessage(), prepared.isSuccess());
        assertEquals(BTC.value("0.02"), transaction.getSendValue());
    }
}
