/*
 * Runs two Tron accounts of one wallet against a local TronStandIn server, reached through
 * ServerClientController as the program does. A single static server is started once for all tests
 * with a TRC10 token, and a system property points the TronGrid URL at it. For each test, connect
 * builds a fresh wallet from that test's phrase, funds the sender and waits for its balance and
 * latest block header. The send helper either signs with the sender or leaves signing to the
 * receiver's key before broadcasting. Because server state outlives each test, the tests use
 * different phrases and so different addresses.
 */
package com.evrevia.core.wallet.families.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.TronMain;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.stratumj.ServerAddress;

import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.TronStandIn;

/**
 * Two TRX accounts of a wallet from a fixed phrase against the Tron stand-in, connected as the program connects
 * them (ServerClientController → TronServerClient), its TRC10 token listed by the token manager.
 */
public class TronWalletTest {
    /**
     * The token's id; its coin type id is this id, a dot and the Tron coin id.
     */
    private static final String TOKEN_ID = "1000001";
    /**
     * Shared across tests, so balances funded in one test stay on the server for the next.
     */
    private static TronStandIn sServer;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TronMain mTron = TronMain.get();
    private ServerClientController mController;
    private TronWallet mSender;
    private TronWallet mReceiver;

    @BeforeClass
    public static void startServer() throws Exception {
        // Calling size() forces the coin registry to initialise before anything uses it.
        CoreConfig.SUPPORTED_COINS.size(); // registers the coins
        // Keeps an already set database folder and creates a temporary one only when none is set.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        CoreDatabase.initialize();
        sServer = new TronStandIn(0);
        sServer.issueAsset(TOKEN_ID, "Evrevia Token", "EVT", 2);
        // Must be set before any account connects, or the Tron client would not reach the local
        // server.
        System.setProperty("evrevia.trongrid.url", "http://127.0.0.1:" + sServer.getPort() + "/");
    }

    /** Two accounts of a new wallet of the phrase (each test its own), the sender funded with 5 TRX and 10 EVT. */
    private void connect(String phrase) throws Exception {
        Wallet wallet = new Wallet(new SecureString(phrase), null);
        wallet.setDbFolder(tmp.newFolder());
        mSender = (TronWallet) wallet.createAccount(DerivationSpec.of(mTron), true, null);
        mReceiver = (TronWallet) wallet.createAccount(DerivationSpec.of(mTron), true, null);
        // 5_000_000 base units become the awaited 5 TRX, so one TRX is 10^6 units.
        sServer.fund(mSender.getReceiveAddress().toString(), 5_000_000L, null);
        // With the token's 2 decimals, 1000 units are the 10 EVT the first test checks.
        sServer.fund(mSender.getReceiveAddress().toString(), 1000L, TOKEN_ID);
        mController = new ServerClientController("test", Collections.singletonList(new CoinAddress(mTron,
                new ServerAddress("127.0.0.1", sServer.getPort(), false))), ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        mController.startAsync(mSender);
        mController.startAsync(mReceiver);
        // The sender's latest block header must be loaded before the test sends anything.
        await("the funds and the block", () -> mSender.isConnected() && mSender.getBalance().equals(mTron.value("5"))
                && mSender.getLatestTronBlockHeader() != null);
    }

    @After
    public void stop() {
        if (mController != null) mController.stopAllAsync();
    }

    /**
     * Polls every 10 ms and fails with the given description once 15 s pass without the condition
     * holding.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** The sender's signed payment of the amount (TRX or the token) to the receiver, broadcast. */
    private AppResult<?> send(CoinType type, String amount, boolean signBySender) throws Exception {
        SendRequest request = mSender.generateSendRequest(type, (TronAddress) type.newAddress(mReceiver.getReceiveAddress().toString()),
                type.value(amount), false, null, null);
        // Must be set before completeTransaction, which then signs or leaves the transaction
        // unsigned according to this flag.
        request.signTransaction = signBySender;
        mSender.completeTransaction(request);
        if (!signBySender) {
            // Signs with the receiver's key, so the signature does not match the sending address.
            mReceiver.signTransaction(request);
        }
        return mSender.broadcastTxSync((TronTransaction) request.getTx());
    }

    @Test
    public void sendsTrxAndATokenAndBothAccountsSeeThem() throws Exception {
        connect("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about");
        await("the token", () -> CoinID.hasCoinType(TOKEN_ID + "." + mTron.getId()));
        CoinType token = CoinID.typeFromId(TOKEN_ID + "." + mTron.getId());
        // 1000 funded units at 2 decimals give 10 EVT.
        assertEquals(token.value("10"), mSender.getBalance(token));

        AppResult<?> paid = send(mTron, "1.5", true);
        assertTrue(paid.isSuccess());
        String hash = ((TronTransaction) paid.getResult()).getHashAsString();
        assertTrue(send(token, "2.5", true).isSuccess());

        // the accounts' next poll of the server (every 10 s) brings the new balances and the mined transactions
        await("the balances", () -> mSender.getBalance().equals(mTron.value("3.5"))
                && mReceiver.getBalance().equals(mTron.value("1.5")) && mSender.getBalance(token).equals(token.value("7.5"))
                && mReceiver.getBalance(token).equals(token.value("2.5")));
        // The sender's copy must also be mined (height above 0), and the receiver must see exactly
        // one token transfer.
        await("both payments in both histories", () -> mReceiver.getTransaction(hash) != null
                && mSender.getTransaction(hash).getAppearedAtChainHeight() > 0 && mReceiver.getTransactions(token).size() == 1);
        assertEquals(mTron.value("-1.5"), mSender.getTransaction(hash).getValue());
        assertEquals(mTron.value("1.5"), mReceiver.getTransaction(hash).getValue());
        assertEquals(token.value("-2.5"), mSender.getTransactions(token).get(0).getValue());
        assertEquals(token.value("2.5"), mReceiver.getTransactions(token).get(0).getValue());
    }

    @Test
    public void refusesAPaymentSignedByAnotherKey() throws Exception {
        // A phrase distinct from the other test's gives fresh addresses, so only this test's 5 TRX
        // is on them.
        connect("legal winner thank year wave sausage worth useful legal winner thank yellow");
        assertFalse(send(mTron, "5", false).isSuccess());
        // the whole balance signed by the owner goes through: the refused payment moved nothing
        assertTrue(send(mTron, "5", true).isSuccess());
    }
}
