package com.evrevia.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.AionMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.aion.AionFamilyWallet;
import com.evrevia.core.wallet.families.aion.AionTransaction;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;

import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EthFamilyServer;

/**
 * Ethereum and Aion accounts of a wallet against the stand-in server, connected as the program connects them
 * (ServerClientController → EthServerClient / AionServerClient).
 */
public class EthServerClientTest {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EthFamilyServer mServer;
    private ServerClientController mController;
    private WalletAccount mSender;
    private WalletAccount mReceiver;

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        assertTrue(CoreConfig.SUPPORTED_COINS.contains(AionMain.get())); // loading CoreConfig registers the coins
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    @After
    public void stop() throws Exception {
        if (mController != null) mController.stopAllAsync();
        mServer.close();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Two accounts of the phrase's wallet, the first one funded, both connected to the stand-in. */
    private void connect(EthFamilyServer server, CoinType type, Value funds) throws Exception {
        mServer = server;
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder());
        mSender = wallet.createAccount(DerivationSpec.of(type), true, null);
        mReceiver = wallet.createAccount(DerivationSpec.of(type), true, null);
        server.fund(mSender.getReceiveAddress().toString(), funds.getBigInt());
        mController = new ServerClientController("test", Arrays.asList(new CoinAddress(type,
                new ServerAddress("127.0.0.1", server.getPort(), false))), ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        mController.startAsync(mSender);
        mController.startAsync(mReceiver);
        await("the funds", () -> mSender.isConnected() && mReceiver.isConnected() && mSender.getBalance().equals(funds));
    }

    /** A payment from the sender to the receiver, completed (gas from the server) and signed if sign. */
    private SendRequest request(Value amount, @Nullable BigInteger nonce, boolean sign) throws Exception {
        SendRequest request = mSender.getSendToRequest(mReceiver.getReceiveAddress(), amount, null);
        request.setNonce(nonce);
        request.signTransaction = sign;
        mSender.completeTransaction(request);
        return request;
    }

    /**
     * Funds the sender with one coin and connects both accounts; sends 0.25 to the receiver (both balances move,
     * both accounts get the mined transaction, the nonce moves to 1); a second send with nonce 0 is refused.
     */
    private void sendThenReuseTheNonce(EthFamilyServer server, CoinType type, Supplier<BigInteger> nonce)
            throws Exception {
        connect(server, type, type.oneCoin());
        assertEquals(BigInteger.ZERO, nonce.get());
        Value amount = type.value("0.25");
        AbstractTransaction tx = request(amount, null, true).getTx();
        AppResult<?> result = mSender.broadcastTxSync(tx);
        assertTrue(result.getErrorMessage(), result.isSuccess());
        Value left = type.oneCoin().subtract(amount).subtract(type.getFeeValue().multiply(21000));
        String hash = tx.getHashAsString();
        await("the new balances", () -> mSender.getBalance().equals(left) && mReceiver.getBalance().equals(amount));
        await("the mined transaction", () -> mSender.getTransaction(hash).getAppearedAtChainHeight() > 0
                && mReceiver.getTransaction(hash) != null);
        await("the nonce", () -> nonce.get().equals(BigInteger.ONE));

        assertRefused(request(type.value("0.1"), BigInteger.ZERO, true).getTx(), "nonce too low");
        assertEquals(left, mSender.getBalance());
    }

    private void assertRefused(AbstractTransaction tx, String reason) {
        AppResult<?> result = mSender.broadcastTxSync(tx);
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().contains(reason));
    }

    @Test
    public void ethereumAccountSendsAndTheServerRefusesStaleNoncesAndOtherSigners() throws Exception {
        sendThenReuseTheNonce(EthFamilyServer.ethereum(1, 0), EthereumMain.get(),
                () -> ((EthFamilyWallet) mSender).getNonce());

        // built by the sender, signed with the receiver's key: the server recovers the receiver as sender
        SendRequest otherKey = request(EthereumMain.get().value("0.1"), null, false);
        mReceiver.signTransaction(otherKey);
        assertRefused(otherKey.getTx(), mReceiver.getReceiveAddress().toString());
        assertEquals(BigInteger.ONE, ((EthFamilyWallet) mSender).getNonce());
    }

    @Test
    public void aionAccountSendsAndTheServerRefusesStaleNoncesAndForeignSignatures() throws Exception {
        AionMain aion = AionMain.get();
        sendThenReuseTheNonce(EthFamilyServer.aion(0), aion, () -> ((AionFamilyWallet) mSender).getNonce());
        AionFamilyWallet sender = (AionFamilyWallet) mSender;

        // the receiver's signature under the sender's public key
        SendRequest forged = request(aion.value("0.1"), null, false);
        mReceiver.signTransaction(forged);
        byte[] raw = forged.getTx().getRawTx();
        System.arraycopy(sender.getKeys().getPublicKey(), 0, raw, raw.length - 96, 32);
        AionTransaction claimsSender = new AionTransaction(aion, raw);
        assertEquals(sender.getReceiveAddress(), claimsSender.getReceivedFrom().get(0));
        assertRefused(claimsSender, "invalid signature");
        assertEquals(BigInteger.ONE, sender.getNonce());
    }
}
