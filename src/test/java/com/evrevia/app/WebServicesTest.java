package com.evrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.FiatValue;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.sponsor.Sponsors;
import com.evrevia.sponsor.TokenSaleException;
import com.evrevia.sponsor.TokenSaleProxy;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.WebServicesStandIn;

/** Rates, banners, the token sale and domain look-ups through the app's own clients, against the stand-in. */
public class WebServicesTest {
    private static final String BTC_ADDRESS = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2";
    private static final String ETH_ADDRESS = "0x7e5f4552091a69125d5dfcb7b8c2659029395bdf";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static WebServicesStandIn sServer;

    /** The properties point the program at the stand-in; then what EvreviaWallet.main does before the window. */
    @BeforeClass
    public static void start() throws Exception {
        sServer = new WebServicesStandIn(0);
        sServer.properties().forEach(System::setProperty);
        SweepWalletTest.configureTheApplication(tmp);
    }

    @AfterClass
    public static void stop() {
        WalletApplication.deinit();
        sServer.properties().keySet().forEach(System::clearProperty);
        sServer.close();
    }

    @Test
    public void ratesConvertABitcoinBalanceIntoTheChosenCurrency() {
        AppExchangeRates rates = AppExchangeRates.getInstance();
        rates.setExchangeCurrencyCode("EUR");
        try {
            assertTrue(rates.updateRatesCrypto().isSuccess());
            assertTrue(rates.updateRatesLocal().isSuccess());
            Value balance = BitcoinMain.get().value(50_000_000L);
            Value expected = FiatValue.parse("EUR", sServer.price("BTC", "EUR").divide(
                    BigDecimal.valueOf(2)).toPlainString());
            // The crypto rate and the EUR entry of the local rates must both give the same
            // converted amount.
            assertEquals(expected, rates.getRate(BitcoinMain.get()).rate.convert(balance));
            AppExchangeRates.ExchangeRate local = rates.getExchangeRatesLocal().stream()
                    .filter(rate -> rate.currencyCodeId.equals("EUR")).findFirst().get();
            assertEquals(expected, local.rate.convert(balance));
        } finally {
            // Puts back the default currency on the shared AppExchangeRates instance for later
            // tests.
            rates.setExchangeCurrencyCode(AppExchangeRates.DEFAULT_CURRENCY_CODE);
        }
    }

    /** The stand-in's banners of the placement, once AppBanners has fetched them. */
    private static List<Sponsors.Sponsor> banners(String placement) throws InterruptedException {
        AppBanners banners = AppBanners.getInstance();
        // The first call can find nothing yet; the loop then waits at most 100 × 50 ms, 5 seconds,
        // and may still return an empty list.
        banners.getRandomBanner(placement); // fetches the banner JSON in the background
        for (int i = 0; i < 100 && banners.getAllBannersForPlacement(placement).isEmpty(); i++) {
            Thread.sleep(50);
        }
        return banners.getAllBannersForPlacement(placement);
    }

    @Test
    public void aHiddenBannerDoesNotComeBack() throws Exception {
        List<Sponsors.Sponsor> home = banners("home");
        assertEquals(2, home.size());
        Sponsors.Sponsor plain = home.get(0).tokenSale == null ? home.get(0) : home.get(1);
        Sponsors.Sponsor sale = home.get(0) == plain ? home.get(1) : home.get(0);
        AppBanners.getInstance().disableBanner(plain.id);
        try {
            for (int i = 0; i < 20; i++) {
                // With the plain banner disabled, every one of 20 random draws must be the sale
                // banner itself.
                assertSame(sale, AppBanners.getInstance().getRandomBanner("home"));
            }
            // Compared by id, not identity: the send placement holds its own Sponsor objects.
            assertEquals(sale.id, AppBanners.getInstance().getRandomBanner("send").id);
        } finally {
            // Clears the disabled set so the token-sale test still finds both banners.
            AppBanners.getInstance().clearDisabledBanners();
        }
    }

    @Test
    public void theTokenSaleGivesADepositAddressAndRequiresTheEmail() throws Exception {
        Sponsors.TokenSale sale = banners("home").stream().filter(banner -> banner.tokenSale != null)
                .findFirst().get().tokenSale;
        // This sale requires an e-mail, which the second getDepositInfo call below leaves out.
        assertTrue(sale.email);
        TokenSaleProxy proxy = WalletApplication.getInstance().getTokenSaleProxy();
        AbstractAddress refund = EthereumMain.get().newAddress(ETH_ADDRESS);

        TokenSaleProxy.SaleDeposit deposit = proxy.getDepositInfo(sale, null, refund, "buyer@example.com");
        assertSame(EthereumMain.get(), deposit.address.getCoinType());
        // The deposit address is an Ethereum address of its own, not the refund address passed in.
        assertNotEquals(refund, deposit.address);
        try {
            proxy.getDepositInfo(sale, null, refund, null);
            fail("an e-mail sale needs the e-mail");
        } catch (TokenSaleException e) {
            // The reason is read from the exception's cause.
            assertEquals("email required", e.getCause().getMessage());
        }
    }

    @Test
    public void aDomainGivesItsAddressOfTheCoinAndAnUnknownOneNothing() {
        // The domain's owner is the ETH address; its per-coin records map BTC and ETH to their
        // addresses.
        sServer.putDomain("evrevia.crypto", ETH_ADDRESS, ImmutableMap.of("BTC", BTC_ADDRESS, "ETH", ETH_ADDRESS));
        AppResult<ArrayList<AppAddressBook.AppAddress>> found =
                AppAddressBook.getInstance().searchWithDomains(BitcoinMain.get(), "evrevia.crypto");
        assertTrue(found.isSuccess());
        // A bitcoin look-up returns the BTC record, not the owner address.
        assertEquals(BTC_ADDRESS, found.getResult().get(0).address);

        AppResult<?> unknown = AppAddressBook.getInstance().searchWithDomains(BitcoinMain.get(), "nobody.crypto");
        assertFalse(unknown.isSuccess());
        assertEquals("ERR_UD_NO_OWNER", unknown.getErrorCode());
    }
}
