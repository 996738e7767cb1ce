package com.evrevia.core.wallet.families.cryptonote;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.app.AppResult;
import com.evrevia.app.SweepWalletTest;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.MoneroMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.network.CnServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.desktop.bridge.EvreviaBridge;
import com.evrevia.desktop.bridge.WalletApplicationBridge;
import com.evrevia.stratumj.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.MoneroStandIn;

/** Monero accounts of two phrases against the Monero stand-in, each connected through the client its coin type makes. */
public class MoneroWalletTest {
    private static final MoneroMain XMR = MoneroMain.get();
    /**
     * Eight bytes, read back as the hex "0102030405060708".
     */
    private static final byte[] PAYMENT_ID = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final String PASSWORD = "monero password";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MoneroStandIn mServer;
    private CnAccount mSender;
    private CnAccount mReceiver;
    /**
     * Every client is kept so that stop() can stop each one.
     */
    private final List<CnServerClient> mClients = new ArrayList<>();
    /** The sender's password, as UnlockWalletDialog makes it. */
    private DECrypterElement mPassword;

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        CnReceiveTest.registerCoinsAndDatabase();
    }

    /**
     * Each account gets a database folder of its own.
     */
    private CnAccount account(String phrase) throws Exception {
        Wallet wallet = new Wallet(new SecureString(phrase), null);
        wallet.setDbFolder(tmp.newFolder());
        CnAccount account = (CnAccount) wallet.createAccount(DerivationSpec.of(XMR), true, null);
        account.resetAccount(); // the phrase's account may keep another test's transactions
        // as ServerClientController connects an account, at the URL's path as the coin's servers have it
        CnServerClient client = (CnServerClient) XMR.getBlockchainConnection("test",
                new CoinAddress(XMR, new ServerAddress("127.0.0.1", mServer.getPort(), false, "monero")),
                ServerClientController.DEFAULT_CONNECTIVITY_HELPER, account, false);
        // The account listens before the client starts, so none of the first sync's events go
        // unseen.
        client.addEventListener(account);
        client.startAsync();
        mClients.add(client);
        return account;
    }

    @AfterClass
    public static void stopTheApplication() {
        WalletApplication.deinit();
    }

    /**
     * The sender, in the active wallet encrypted as the program keeps it, funded with 2 XMR by the stand-in, ten
     * blocks deep so that it can spend them.
     */
    @Before
    public void connect() throws Exception {
        SweepWalletTest.configureTheApplication(tmp);
        mServer = new MoneroStandIn(0);
        mSender = account("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about");
        mSender.getWallet().encrypt(new DECrypterElement(new SecureString(PASSWORD)));
        mPassword = mSender.getWallet().getDECrypterElement().setPassword(new SecureString(PASSWORD));
        WalletApplication.factory().setWallet(mSender.getWallet());
        mReceiver = account("legal winner thank year wave sausage worth useful legal winner thank yellow");
        // 2_000_000_000_000 atomic units are 2 XMR at 12 decimals, the balance the await below
        // expects.
        mServer.fund(mSender.getReceiveAddress().toString(), 2_000_000_000_000L);
        mServer.mine(10);
        await("the funds", () -> mSender.isConnected() && mReceiver.isConnected()
                && mSender.getUnlockedBalance().equals(XMR.value("2")));
    }

    @After
    public void stop() throws Exception {
        mClients.forEach(CnServerClient::stopAsync);
        mServer.close();
    }

    private CnTransaction send(String amount) throws Exception {
        SendRequest request = mSender.getSendToRequest(mReceiver.getReceiveAddress(), XMR.value(amount), PAYMENT_ID);
        // The wallet was encrypted in connect(), so the request carries the password's key to sign
        // with.
        request.aesKey = mPassword.getKey();
        mSender.completeTransaction(request);
        return (CnTransaction) request.getTx();
    }

    @Test
    public void sendsPartWithAPaymentIdAndGetsTheChangeBack() throws Exception {
        CnTransaction tx = send("0.5");
        Value fee = tx.getFee();
        assertTrue(fee.isPositive());
        CnTransaction again = send("0.25"); // signed over the same output before the first one goes out
        // the password of the send: only the decrypted keys give the funding's key image, which its spending shows
        WalletApplicationBridge.getInstance(EvreviaBridge.getInstance()).setActiveDecrypterElement(mPassword);
        // The first transaction goes out; the second one, over the same output, is kept for later.
        AppResult<CnTransaction> result = mSender.broadcastTxSync(tx);
        assertTrue(String.valueOf(result.getException()), result.isSuccess());

        String hash = tx.getCnHash().toHex();
        await("the payment at the receiver", () -> mReceiver.getBalance().equals(XMR.value("0.5")));
        // The change is 2 − 0.5 − fee, that is, 1.5 − fee.
        await("the change", () -> mSender.getBalance().equals(XMR.value("1.5").subtract(fee))
                && mSender.getTransaction(hash) != null && mSender.getTransaction(hash).getAppearedAtChainHeight() > 0);
        assertEquals("0102030405060708", mReceiver.getTransaction(hash).getPaymentId());
        // Ten more blocks, so the change becomes spendable as the funding did.
        mServer.mine(10);
        await("the change unlocked", () -> mSender.getUnlockedBalance().equals(XMR.value("1.5").subtract(fee)));
        // the payment fetched again, as the client does when the stand-in pushes its status twice: it keeps its id
        CnTransaction received = mReceiver.getTransaction(hash);
        mReceiver.onTransactionUpdate(new CnTransaction(mReceiver, XMR, tx.getCnHash(), tx.getRawTransaction(),
                (int) received.getAppearedAtChainHeight(), received.getIdx(), received.getTimestamp()), null);
        assertEquals("0102030405060708", mReceiver.getTransaction(hash).getPaymentId());

        // the same key image again: refused, nothing moves
        int height = mServer.getHeight();
        assertFalse(mSender.broadcastTxSync(again).isSuccess());
        // Broadcast straight to the server, past the wallet, to read the server's reason for
        // refusing.
        assertTrue(mServer.broadcast(again.getRawTransaction()).startsWith("double spend"));
        assertEquals(height, mServer.getHeight());
        assertEquals(XMR.value("0.5"), mReceiver.getBalance());
    }

    @Test
    public void changedTransactionsDoNotVerify() throws Exception {
        // Each change starts from a fresh deserialization, so only one part differs from the
        // signed transaction.
        byte[] raw = send("0.5").getRawTransaction();
        // the signed prefix (its unlock time): CLSAG; the bulletproof; the fee: the balance
        Transaction tx = Transaction.deserialize(raw);
        tx.unlock_time = 1;
        assertTrue(mServer.broadcast(tx.serialize()).startsWith("invalid"));
        tx = Transaction.deserialize(raw);
        tx.rctSig.p.bulletproofs.get(0).a = tx.rctSig.p.bulletproofs.get(0).b;
        assertTrue(mServer.broadcast(tx.serialize()).startsWith("invalid"));
        tx = Transaction.deserialize(raw);
        // One atomic unit more fee no longer balances inputs against outputs.
        tx.rctSig.txnFee += 1;
        assertTrue(mServer.broadcast(tx.serialize()).startsWith("invalid"));
        // The untouched bytes are accepted (null means no error), so each refusal above came from
        // its own change.
        assertEquals(null, mServer.broadcast(raw));
    }
}
