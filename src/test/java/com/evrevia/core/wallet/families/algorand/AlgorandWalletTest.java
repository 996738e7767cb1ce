package com.evrevia.core.wallet.families.algorand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.AlgorandMain;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.AlgorandServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest;
import com.evrevia.stratumj.ServerAddress;

import java.nio.charset.StandardCharsets;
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

import standin.AlgodStandIn;

/** ALGO accounts of a wallet against the algod stand-in, each connected through the client its coin type makes. */
public class AlgorandWalletTest {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    private static final AlgorandMain ALGO = AlgorandMain.get();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AlgodStandIn mServer;
    private AlgorandWallet mSender;
    private AlgorandWallet mReceiver;
    private final List<AlgorandServerClient> mClients = new ArrayList<>();

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        assertTrue(CoreConfig.SUPPORTED_COINS.contains(ALGO)); // loading CoreConfig registers the coins
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    /** Two accounts of the phrase's wallet, the first one funded with 5 ALGO, both connected to the stand-in. */
    @Before
    public void connect() throws Exception {
        mServer = new AlgodStandIn(0);
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder());
        mSender = (AlgorandWallet) wallet.createAccount(DerivationSpec.of(ALGO), true, null);
        mReceiver = (AlgorandWallet) wallet.createAccount(DerivationSpec.of(ALGO), true, null);
        mServer.fund(mSender.getReceiveAddress().toString(), ALGO.value("5").getBigInt());
        for (AlgorandWallet account : Arrays.asList(mSender, mReceiver)) {
            // as ServerClientController connects an account
            AlgorandServerClient client = (AlgorandServerClient) ALGO.getBlockchainConnection("test",
                    new CoinAddress(ALGO, new ServerAddress("127.0.0.1", mServer.getPort(), false)),
                    ServerClientController.DEFAULT_CONNECTIVITY_HELPER, account, false);
            client.addEventListener(account);
            client.startAsync();
            mClients.add(client);
        }
        BitcoinWalletTest.await("the funds", () -> mSender.isConnected() && mReceiver.isConnected()
                && mSender.getBalance().equals(ALGO.value("4.9"))); // less the 0.1 ALGO minimum balance
    }

    @After
    public void stop() {
        mClients.forEach(AlgorandServerClient::stopAsync);
        mServer.close();
    }

    /** A completed payment of 1 ALGO to the receiver, with a note and signed if sign. */
    private SendRequest request(boolean sign) throws Exception {
        SendRequest request = mSender.getSendToRequest(mReceiver.getReceiveAddress(), ALGO.value("1"), null);
        request.txMessage = ALGO.getMessagesFactory().createPublicMessage("lunch");
        request.signTransaction = sign;
        mSender.completeTransaction(request);
        return request;
    }

    @Test
    public void accountOfThePhraseSendsAPaymentWithANote() throws Exception {
        // m/44'/283'/0'/0'/0' (SLIP-0010), checked with Python's hmac, hashlib and cryptography's Ed25519
        assertEquals("EP2D7TV7IAFANZHK3B6QLKB53N5UTD7RARVXZTWCPCRQQBKYVGM2XIMT2Q",
                mSender.getReceiveAddress().toString());
        AlgorandTransaction tx = (AlgorandTransaction) request(true).getTx();
        AppResult<AlgorandTransaction> result = mSender.broadcastTxSync(tx);
        assertTrue(result.getErrorMessage(), result.isSuccess());
        String hash = tx.getHashAsString();

        // the next poll of each account (every 10 s, here at once) sees the new balances and the payment
        mClients.forEach(AlgorandServerClient::getAccountInformation);
        // spendable: less the fee of 0.001 ALGO and the minimum balance
        BitcoinWalletTest.await("the new balances", () -> mSender.getBalance().equals(ALGO.value("3.899"))
                && mReceiver.getBalance().equals(ALGO.value("0.9")));
        BitcoinWalletTest.await("the payment in both histories", () -> mReceiver.getTransaction(hash) != null
                && mSender.getTransaction(hash) != null && mSender.getTransaction(hash).getAppearedAtChainHeight() > 0);
        AlgorandTransaction received = mReceiver.getTransaction(hash);
        assertEquals(ALGO.value("1"), received.getValue());
        assertArrayEquals("lunch".getBytes(StandardCharsets.UTF_8), received.getOriginalTx().getNoteb64());
        assertEquals(ALGO.value("-1.001"), mSender.getTransaction(hash).getValue());
    }

    @Test
    public void paymentSignedByAnotherKeyIsRefused() throws Exception {
        // the receiver's signature over the payment, its sender field then set back to the sender
        SendRequest request = request(false);
        mReceiver.signTransaction(request);
        byte[] raw = request.getTx().getRawTx();
        byte[] field = {(byte) 0xa3, 's', 'n', 'd', (byte) 0xc4, 32};
        int at = indexOf(raw, field) + field.length;
        assertArrayEquals(mReceiver.getKeys().getPublicKey(), Arrays.copyOfRange(raw, at, at + 32));
        System.arraycopy(mSender.getKeys().getPublicKey(), 0, raw, at, 32);

        AppResult<AlgorandTransaction> result = mSender.broadcastTxSync((AlgorandTransaction) request.getTx());
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().contains("invalid signature"));
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("no " + Arrays.toString(part));
    }
}
