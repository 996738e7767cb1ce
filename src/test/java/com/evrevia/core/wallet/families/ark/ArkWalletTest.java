/*
 * Runs ARK accounts end to end against a local ArkStandIn server. Before each test, two accounts
 * are made from one fixed mnemonic, the first is funded on the server, and both are connected
 * through the client that ArkMain builds; setup then waits until the sender shows 10 ARK. One test
 * signs and broadcasts a 2 ARK transfer with a vendor field, forces a poll, and checks balances,
 * fee and both histories. The other attaches the sender's key to a transfer the receiver signed,
 * then checks that both the wallet broadcast and a raw API post are refused and the balance stays
 * unchanged.
 */
package com.evrevia.core.wallet.families.ark;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppResult;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.ArkMain;
import com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.Transaction;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.ArkServerClient;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.families.ark.api.Api;
import com.evrevia.core.wallet.families.ark.http.Client;
import com.evrevia.stratumj.ServerAddress;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ArkStandIn;

/** ARK accounts of a wallet against the ARK Core stand-in, each connected through the client its coin type makes. */
public class ArkWalletTest {
    /**
     * A fixed mnemonic makes the derived accounts deterministic, so the sender's receive address
     * can be asserted as a literal.
     */
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    /**
     * One coin-type instance supplies amounts, connections and the message factory for every test.
     */
    private static final ArkMain ARK = ArkMain.get();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ArkStandIn mServer;
    private ArkWallet mSender;
    private ArkWallet mReceiver;
    private final List<ArkServerClient> mClients = new ArrayList<>();

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        // This assert makes the JVM load CoreConfig before any DerivationSpec.of(ARK) or
        // createAccount call, and it fails early if ARK is missing.
        assertTrue(CoreConfig.SUPPORTED_COINS.contains(ARK)); // loading CoreConfig registers the coins
        // If another test class in the same JVM has already chosen a database directory, that
        // directory is kept.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        // This runs once per class, after WalletsDBDir is settled.
        CoreDatabase.initialize();
    }

    /** Two accounts of the phrase's wallet, the first one funded with 10 ARK, both connected to the stand-in. */
    @Before
    public void connect() throws Exception {
        // Port 0 is passed here, and every later URL or address reads the real port back through
        // getPort().
        mServer = new ArkStandIn(0);
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder());
        // Two calls with the same spec give two accounts of one wallet, the sender and the
        // receiver.
        mSender = (ArkWallet) wallet.createAccount(DerivationSpec.of(ARK), true, null);
        mReceiver = (ArkWallet) wallet.createAccount(DerivationSpec.of(ARK), true, null);
        // 1_000_000_000 base units equal the 10 ARK awaited below, which means 10^8 units per ARK.
        mServer.fund(mSender.getReceiveAddress().toString(), 1_000_000_000L);
        for (ArkWallet account : Arrays.asList(mSender, mReceiver)) {
            // as ServerClientController connects an account, the API under /api/ as on ARK Core nodes
            ArkServerClient client = (ArkServerClient) ARK.getBlockchainConnection("test",
                    new CoinAddress(ARK, new ServerAddress("127.0.0.1", mServer.getPort(), false, "api")),
                    ServerClientController.DEFAULT_CONNECTIVITY_HELPER, account, false);
            // The account is added as a listener before startAsync, so it receives events from the
            // connection's start.
            client.addEventListener(account);
            client.startAsync();
            mClients.add(client);
        }
        // Each test starts only after both clients are connected and the sender's poll has
        // reported the funded 10 ARK.
        await("the funds", () -> mSender.isConnected() && mReceiver.isConnected()
                && mSender.getBalance().equals(ARK.value("10")));
    }

    @After
    public void stop() {
        // Clients stop before the server closes, and each test gets a fresh server and fresh
        // accounts.
        mClients.forEach(ArkServerClient::stopAsync);
        mServer.close();
    }

    /** A completed transfer of 2 ARK to the receiver with a vendor field, as the app asks for it. */
    private SendRequest transfer(boolean sign) throws Exception {
        // The vendor field is sent as a public message, and the 2 ARK go to the receiver's current
        // receive address.
        SendRequest request = mSender.generateSendRequest(ARK, mReceiver.getReceiveAddress(), ARK.value("2"), false,
                null, ARK.getMessagesFactory().createPublicMessage("lunch at noon"));
        // With sign set to false the transfer stays unsigned, so the second test can sign it with
        // another account's key.
        request.signTransaction = sign;
        mSender.completeTransaction(request);
        return request;
    }

    @Test
    public void accountOfThePhraseSendsATransferWithAVendorField() throws Exception {
        // m/44'/111'/0'/0/0, checked with an independent BIP32 derivation in Python (hashlib, hmac)
        assertEquals("AcFK6vQHyt9pHBGD7ACjLGUD1YNqJBRyCH", mSender.getReceiveAddress().toString());
        ArkTransaction tx = (ArkTransaction) transfer(true).getTx();
        AppResult<ArkTransaction> result = mSender.broadcastTxSync(tx);
        assertTrue(result.isSuccess());
        // This hash is the id used to find the transfer in both accounts' histories.
        String id = tx.getHashAsString();

        // the next poll of each account (every 10 s, here at once) sees the new balances and then the transfer
        mClients.forEach(ArkServerClient::getBalance);
        // 7.9 ARK is 10 minus the 2 sent minus the 0.1 fee asserted at the end.
        await("the new balances", () -> mSender.getBalance().equals(ARK.value("7.9"))
                && mReceiver.getBalance().equals(ARK.value("2")));
        // The sender's entry must have a chain height above 0, not just exist, before the values
        // are compared.
        await("the transfer in both histories", () -> mReceiver.getTransaction(id) != null
                && mSender.getTransaction(id) != null && mSender.getTransaction(id).getAppearedAtChainHeight() > 0);
        ArkTransaction received = mReceiver.getTransaction(id);
        assertEquals(ARK.value("2"), received.getValue());
        assertEquals("lunch at noon", received.vendorField);
        // On the receiver's side, the entry's address is the counterparty, which is the sender.
        assertEquals(mSender.getReceiveAddress(), received.getAddress());
        // The sender's entry holds only the negative amount; the fee is reported separately.
        assertEquals(ARK.value("-2"), mSender.getTransaction(id).getValue());
        assertEquals(ARK.value("0.1"), mSender.getTransaction(id).getFee());
    }

    @Test
    public void transferSignedByAnotherKeyIsRefused() throws Exception {
        // the receiver's signature, the sender's key then put back in the transfer and its id made again
        SendRequest request = transfer(false);
        // The receiver signs with its own key, then the sender's public key is written in, so the
        // signature no longer matches the claimed sender.
        mReceiver.signTransaction(request);
        Transaction signed = ((ArkTransaction) request.getTx()).getOrigTx().transaction;
        signed.senderPublicKey = Hex.toHexString(mSender.getKeys().getPublicKey());
        // The id is recomputed from the altered fields, so the signature is the only thing that is
        // inconsistent.
        signed.id = signed.computeId();

        assertFalse(mSender.broadcastTxSync((ArkTransaction) request.getTx()).isSuccess());
        // Posting straight to the API skips the wallet, so the server's own refusal and its error
        // text can be read.
        Api api = new Api(new Client("http://127.0.0.1:" + mServer.getPort() + "/api"));
        JSONObject reply = new JSONObject(api.transactions.create(new JSONArray().put(new JSONObject(signed.toJson()))));
        assertEquals(0, reply.getJSONObject("data").getJSONArray("accept").length());
        assertTrue(reply.toString(), reply.getJSONObject("errors").toString().contains("verify the signature"));
        JSONObject wallet = new JSONObject(api.wallets.show(mSender.getReceiveAddress().toString()));
        // The balance is still 1000000000 base units (10 ARK), so the refused transfer took no
        // amount and no fee.
        assertEquals("1000000000", wallet.getJSONObject("data").getString("balance"));
    }
}
