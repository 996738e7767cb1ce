/*
 * Runs two NEM accounts of one wallet against a local NemStandIn server, reached through
 * ServerClientController as the program does. The class set-up registers the coins and the
 * database. Each test builds a wallet in its own temporary folder, funds the sender on the server
 * and starts both accounts, then polls until the balances arrive. The send helper builds, signs
 * and broadcasts a transfer, then makes the server mine it so it gets a chain height. The
 * after-hook stops the controller before closing the server, and either may still be null if the
 * test failed early.
 */
package com.evrevia.core.wallet.families.nem;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.NemMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.nem.TransferTransaction;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.ed25519.Ed25519Utils;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.EthServerClientTest;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.NemStandIn;

/** NEM accounts of a wallet against the NEM stand-in, connected as the program connects them. */
public class NemWalletTest {
    /**
     * The widely used twelve-word test mnemonic, which fixes every derived key and address.
     */
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    /**
     * JUnit creates and deletes a fresh folder for each test, so wallet databases never carry
     * over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final NemMain mNem = NemMain.get();
    private NemStandIn mServer;
    private ServerClientController mController;

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        // Reuses the Ethereum test's coin and database registration, then checks that NEM is among
        // the supported coins.
        EthServerClientTest.registerCoinsAndDatabase();
        assertTrue(CoreConfig.SUPPORTED_COINS.contains(NemMain.get()));
    }

    @After
    public void stop() throws Exception {
        if (mController != null) mController.stopAllAsync();
        if (mServer != null) mServer.close();
    }

    /** Built, signed and announced as AppTransaction does, then confirmed in a block. */
    private AppResult<?> send(NemWallet from, CoinType type, NemWallet to, Value amount, String message)
            throws Exception {
        // A null message attaches no message, so no message fee applies. Otherwise the coin's
        // messages factory builds a public, unencrypted message.
        SendRequest request = from.generateSendRequest(type, to.getReceiveAddress(), amount, false, null,
                message == null ? null : type.getMessagesFactory().createPublicMessage(message));
        from.completeAndSignTx(request);
        // The synchronous broadcast returns the server's verdict, which the caller checks through
        // isSuccess and getErrorMessage.
        AppResult<?> result = from.broadcastTxSync((NemTransaction) request.getTx());
        // Mining right away puts the transfer into a block, which the later
        // getAppearedAtChainHeight() > 0 checks depend on.
        mServer.mine();
        return result;
    }

    /**
     * An account of the phrase (its address that of its Keccak-variant public key) funded with 100 XEM and 500
     * tokens of a mosaic sends 12.5 XEM with a message (fee 0.05 for the amount and 0.05 for the message), then 20
     * tokens (fee 6 x 0.05: 18 units for its 180 000 XEM equivalent less 12 for a supply of 10^9 of 9 x 10^15).
     * Balances and both histories follow; a transfer whose signature is not over its bytes is refused.
     */
    @Test
    public void accountSendsXemWithAMessageAndAMosaic() throws Exception {
        // the NEM rules, on the published test key of nem-test-vectors
        assertEquals("NDD2CT6LQLIYQ56KIXI3ENTM6EK3D44P5JFXJ4R4", new NemAddress(mNem,
                Hex.decode("c5f54ba980fcbb657dbaaa42700539b207873e134d2375efeab5f1ab52f87844")).toString());
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder());
        // Both accounts come from the same wallet and derivation spec, yet the test relies on them
        // having different addresses.
        NemWallet sender = (NemWallet) wallet.createAccount(DerivationSpec.of(mNem), true, null);
        NemWallet receiver = (NemWallet) wallet.createAccount(DerivationSpec.of(mNem), true, null);
        byte[] priv = sender.getKeys().getAccountKey().getPrivKeyBytes();
        // The private key under the Keccak variant of Ed25519 must give the account's stored
        // public key, and the address must come from that key.
        byte[] pub = Ed25519Utils.getPublicKey(Curve.ED25519_KECCAK, priv);
        assertArrayEquals(pub, sender.getKeys().getPublicKey());
        assertEquals(new NemAddress(mNem, pub), sender.getReceiveAddress());

        // Port 0 lets the system pick a free port, which is read back through getPort for the
        // controller.
        mServer = new NemStandIn(0);
        mServer.defineMosaic("evrevia:token", 3, 1_000_000);
        // 100_000_000 base units arrive as the awaited balance of 100, so one XEM is 10^6 units.
        mServer.fund(sender.getReceiveAddress().toString(), "nem:xem", 100_000_000);
        // With the mosaic's divisibility of 3, 500_000 units are the 500 tokens the later await
        // expects.
        mServer.fund(sender.getReceiveAddress().toString(), "evrevia:token", 500_000);
        mController = new ServerClientController("test", Arrays.asList(new CoinAddress(mNem,
                new ServerAddress("127.0.0.1", mServer.getPort(), false))),
                ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        mController.startAsync(sender);
        mController.startAsync(receiver);
        // The wallet registers the mosaic's coin type, id "evrevia.token.nem.main" from
        // "evrevia:token", only once it has seen the mosaic, so the test waits for that before
        // looking it up.
        await("the balance and the mosaic", () -> receiver.isConnected()
                && sender.getBalance().equals(mNem.value("100")) && CoinID.hasCoinType("evrevia.token.nem.main"));
        CoinType token = CoinID.typeFromId("evrevia.token.nem.main");

        AppResult<?> xem = send(sender, mNem, receiver, mNem.value("12.5"), "thanks");
        assertTrue(xem.getErrorMessage(), xem.isSuccess());
        String hash = ((AbstractTransaction) xem.getResult()).getHashAsString();
        // 100 - 12.5 - 0.1 in fees = 87.4, and the receiver holds exactly the 12.5 sent.
        await("the XEM", () -> sender.getBalance().equals(mNem.value("87.4"))
                && receiver.getBalance().equals(mNem.value("12.5")) && receiver.getTransaction(hash) != null
                && sender.getTransaction(hash).getAppearedAtChainHeight() > 0
                && sender.getBalance(token).equals(token.value("500")));
        assertEquals("thanks", receiver.getTransaction(hash).getMessage().toString());
        // The sender's history records the amount plus its fee, 12.5 + 0.1 = 12.6, as a negative
        // value.
        assertEquals(mNem.value("-12.6"), sender.getTransaction(hash).getValue());

        AppResult<?> tokens = send(sender, token, receiver, token.value("20"), null);
        assertTrue(tokens.getErrorMessage(), tokens.isSuccess());
        // The mosaic transfer's 0.3 XEM fee is charged in XEM: 87.4 - 0.3 = 87.1, while the tokens
        // drop from 500 to 480.
        await("the tokens", () -> sender.getBalance().equals(mNem.value("87.1"))
                && sender.getBalance(token).equals(token.value("480"))
                && receiver.getBalance(token).equals(token.value("20"))
                && receiver.getTransactions(token).size() == 1);
        assertEquals(token.value("20"), receiver.getTransactions(token).get(0).getValue());

        // the sender's signed transfer with another amount under the same signature
        SendRequest request = sender.generateSendRequest(mNem, receiver.getReceiveAddress(), mNem.value("1"), false,
                null, null);
        sender.completeAndSignTx(request);
        // Changes the signed transfer's amount to 50_000_000 units (50 XEM) and keeps its
        // signature, so the signature no longer covers the bytes.
        JSONObject forged = ((NemTransaction) request.getTx()).getTransaction().toJson(true)
                .getJSONObject("transaction").put("amount", 50_000_000);
        AppResult<?> refused =
                sender.broadcastTxSync(new NemTransaction(sender, mNem, new TransferTransaction(forged)));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrorMessage(), refused.getErrorMessage().contains("FAILURE_SIGNATURE_NOT_VERIFIABLE"));
        // The refused transfer left the balance where the mosaic send put it.
        assertEquals(mNem.value("87.1"), sender.getBalance());
    }
}
