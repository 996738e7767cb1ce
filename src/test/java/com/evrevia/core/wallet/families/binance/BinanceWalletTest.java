package com.evrevia.core.wallet.families.binance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.BinanceMain;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.BinanceServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest;
import com.evrevia.stratumj.ServerAddress;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BinanceStandIn;

/** BNB accounts of a wallet against the Binance Chain stand-in, each connected through the client its coin makes. */
public class BinanceWalletTest {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    private static final BinanceMain BNB = BinanceMain.get();
    /**
     * On the Binance side this token's coin id appears as "xyz-123.binance.main", awaited in
     * setup.
     */
    private static final String TOKEN = "XYZ-123";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinanceStandIn mServer;
    private Wallet mWallet;
    private BinanceWallet mSender;
    private BinanceWallet mReceiver;
    private final List<BinanceServerClient> mClients = new ArrayList<>();

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        assertTrue(CoreConfig.SUPPORTED_COINS.contains(BNB)); // loading CoreConfig registers the coins
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    /** Two accounts of the phrase's wallet, the first funded with 10 BNB and 100 XYZ-123, both connected. */
    @Before
    public void connect() throws Exception {
        mServer = new BinanceStandIn(0);
        // The token is issued before any account is made, so it is already in the list when that
        // list is first read.
        mServer.issue(TOKEN, "Xyz Token");
        // the token list is read once, by the first account's BinanceTokenManager
        if (System.getProperty("evrevia.binance.dex.url") == null) {
            System.setProperty("evrevia.binance.dex.url", "http://127.0.0.1:" + mServer.getPort() + "/");
        }
        mWallet = new Wallet(new SecureString(PHRASE), null);
        mWallet.setDbFolder(tmp.newFolder());
        mSender = (BinanceWallet) mWallet.createAccount(DerivationSpec.of(BNB), true, null);
        mReceiver = (BinanceWallet) mWallet.createAccount(DerivationSpec.of(BNB), true, null);
        // 10_0000_0000 is 10 BNB at 10^8 units, grouped in fours; 100_0000_0000 below is 100
        // XYZ-123.
        mServer.fund(mSender.getReceiveAddress().toString(), BinanceStandIn.BNB, 10_0000_0000L);
        mServer.fund(mSender.getReceiveAddress().toString(), TOKEN, 100_0000_0000L);
        // The token coin type must be registered before getSubType(TOKEN) can be used by the
        // tests.
        BitcoinWalletTest.await("the token list", () -> CoinID.hasCoinType("xyz-123.binance.main"));
        for (BinanceWallet account : Arrays.asList(mSender, mReceiver)) {
            // as ServerClientController connects an account
            BinanceServerClient client = (BinanceServerClient) BNB.getBlockchainConnection("test",
                    new CoinAddress(BNB, new ServerAddress("127.0.0.1", mServer.getPort(), false)),
                    ServerClientController.DEFAULT_CONNECTIVITY_HELPER, account, false);
            client.addEventListener(account);
            client.startAsync();
            mClients.add(client);
        }
        // The chain id must be known before any transfer is built, so setup waits for it as well.
        BitcoinWalletTest.await("the funds", () -> mSender.isConnected() && mReceiver.isConnected()
                && mSender.getBalance().equals(BNB.value("10")) && mSender.getChainId().length() > 0);
    }

    @After
    public void stop() {
        mClients.forEach(BinanceServerClient::stopAsync);
        mServer.close();
        // CoreDatabase keeps an account's database open by its file name: the next test's accounts would read it
        mWallet.deleteAccount(mSender.getId());
        mWallet.deleteAccount(mReceiver.getId());
    }

    /** A completed and signed transfer from the sender to the receiver. */
    private BinanceTransaction send(CoinType type, String amount, String memo) throws Exception {
        SendRequest request = mSender.generateSendRequest(type, (BinanceAddress) type.newAddress(mReceiver.getReceiveAddress().toString()),
                type.value(amount), false, null, memo == null ? null : BNB.getMessagesFactory().createPublicMessage(memo));
        mSender.completeTransaction(request);
        return (BinanceTransaction) request.getTx();
    }

    /** The next poll of the accounts (every 10 s, here at once). */
    private void poll(List<BinanceServerClient> clients) {
        clients.forEach(client -> {
            client.getHeight();
            client.getBalances();
        });
    }

    @Test
    public void accountOfThePhraseSendsBnbAndAToken() throws Exception {
        // m/44'/714'/0'/0/0, checked with Python's hashlib and hmac, its own secp256k1 and Bech32 code
        assertEquals("bnb1rxhz5vdv4fvdjye8gxqvfv0yvg20jtlwf4f38d", mSender.getReceiveAddress().toString());
        CoinType token = BNB.getSubType(TOKEN);
        assertEquals(token.value("100"), mSender.getBalance(token));

        BinanceTransaction payment = send(BNB, "1", "lunch");
        AppResult<BinanceTransaction> result = mSender.broadcastTxSync(payment);
        assertTrue(result.getErrorMessage(), result.isSuccess());
        // the sender's next poll gives the sequence of the next transfer; the receiver's history is read once both
        // are in (the client asks for transfers from the second after the last one it has)
        poll(mClients.subList(0, 1));
        // After one transfer at sequence 0, the token transfer must be signed at 1; the next test
        // shows a reused sequence is refused.
        BitcoinWalletTest.await("the next sequence", () -> mSender.getSequence().intValue() == 1);
        BinanceTransaction tokenPayment = send(token, "25", null);
        result = mSender.broadcastTxSync(tokenPayment);
        assertTrue(result.getErrorMessage(), result.isSuccess());

        poll(mClients);
        // the sender pays 0.000375 BNB for each transfer
        BitcoinWalletTest.await("the new balances", () -> mSender.getBalance().equals(BNB.value("8.99925"))
                && mSender.getBalance(token).equals(token.value("75")) && mReceiver.getBalance().equals(BNB.value("1"))
                && mReceiver.getBalance(token).equals(token.value("25")));
        String hash = payment.getHashAsString();
        BitcoinWalletTest.await("the transfers in both histories", () -> mReceiver.getTransaction(hash) != null
                && mSender.getTransaction(hash).getAppearedAtChainHeight() > 0
                && mReceiver.getTransaction(tokenPayment.getHashAsString()) != null);
        BinanceTransaction received = mReceiver.getTransaction(hash);
        assertEquals(BNB.value("1"), received.getValue());
        assertEquals("lunch", received.getMessage().toString());
        assertEquals(BNB.value("-1"), mSender.getTransaction(hash).getValue());
        List<BinanceTransaction> receivedTokens = new ArrayList<>();
        // Only the 25 XYZ-123 transfer is listed under the token's type; the BNB transfer is not.
        mReceiver.getTransactions(token).forEach(receivedTokens::add);
        assertEquals(1, receivedTokens.size());
        assertEquals(token.value("25"), receivedTokens.get(0).getValue());
    }

    @Test
    public void transferSignedAtAUsedSequenceIsRefused() throws Exception {
        BinanceTransaction first = send(BNB, "1", null);
        BinanceTransaction second = send(BNB, "2", null); // signed at the same sequence 0
        assertTrue(mSender.broadcastTxSync(first).isSuccess());
        // Both were signed before any broadcast, so the second reuses sequence 0 and is refused.
        assertFalse(mSender.broadcastTxSync(second).isSuccess());

        poll(mClients);
        // 10 - 1 - 0.000375 = 8.999625: the refused transfer costs no fee.
        BitcoinWalletTest.await("the first transfer alone", () -> mReceiver.getBalance().equals(BNB.value("1"))
                && mSender.getBalance().equals(BNB.value("8.999625")));
    }
}
