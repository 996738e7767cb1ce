/*
 * Tests sending from wallet accounts against an ElectrumStandIn server on loopback. Each test
 * first calls start, which brings up the server at tip 100, a ServerClientController pointed at it
 * and a Wallet of PHRASE. The test then funds an account in block 101 through the server and syncs
 * it with sync. Sends are built by send, which generates the request, supplies the AES key when
 * the wallet is encrypted, and signs. Each broadcast goes through broadcastTxSync and is checked
 * against the server's accepted list and the account balances. stop releases the controller, the
 * server and every account after each test, so every test must call start first.
 */
package com.evrevia.core.wallet.families.bitcoin;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.SweepWalletTest;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.BitcoinCashMain;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.DigibyteMain;
import com.evrevia.core.coins.OmniMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.omni.OmniFamilyWallet;
import com.evrevia.core.wallet.families.omni.OmniProperty;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptPattern;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ElectrumStandIn;

/** Sends from accounts of a wallet, the fee of a DigiByte send, an Omni send, checked by the Electrum stand-in. */
public class BitcoinSendTest {
    /** Not BitcoinWalletTest's phrase: account databases are cached by file name. */
    private static final String PHRASE =
            "legal winner thank year wave sausage worth useful legal winner thank yellow";
    /**
     * Used both to encrypt the wallet in the first test and to rebuild the AES key in send, so the
     * two uses must stay the same string or signing gets a wrong key.
     */
    private static final String PASSWORD = "wallet password";

    /**
     * Gives each test fresh controller and database folders, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * mServer, mController and mWallet are set by start and dereferenced by stop, so every test
     * has to call start before anything else.
     */
    private ElectrumStandIn mServer;
    private ServerClientController mController;
    private Wallet mWallet;

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        CoreConfig.SUPPORTED_COINS.size(); // registers the coins
        // The directory is set only when no other test class in the same JVM has chosen one
        // already, so a class that ran earlier keeps its databases.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("bitcoin-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    /** A stand-in for the coin at height 100, a controller for it and a wallet of PHRASE. */
    private void start(CoinType type) throws Exception {
        mServer = new ElectrumStandIn(type);
        // Port 0 lets the server bind any free port; the port it returns is the one the controller
        // connects to.
        int port = mServer.start(0);
        // Funding at height 101 then places coins in the block just above this tip.
        mServer.setTip(100);
        mController = new ServerClientController("test", ImmutableList.of(
                new CoinAddress(type, new ServerAddress("127.0.0.1", port, false))),
                ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        // The second argument is 1 << 20, that is 1,048,576.
        mController.setCacheDir(tmp.newFolder("controller"), 1 << 20);
        mWallet = new Wallet(new SecureString(PHRASE), null);
        // A per-test folder keeps account databases of one test away from the next.
        mWallet.setDbFolder(tmp.newFolder("db"));
    }

    @After
    public void stop() {
        mController.stopAllAsync();
        mServer.close();
        // Closing every account of the wallet, including ones a test created itself, releases the
        // account databases, which are cached by file name.
        mWallet.getAllAccounts().forEach(WalletAccount::closeAccount);
    }

    private void sync(BitcoinBaseWallet account) throws InterruptedException {
        mController.startAsync(account);
        // Fails the test through await's 30-second limit if the account never connects or stays
        // loading.
        await("the sync of " + account.getName(), () -> account.isConnected() && !account.isLoading());
    }

    private static BitAddress foreignAddress(CoinType type) {
        // A new random key on every call, so the destination is never one of the wallet's
        // addresses and the sent amount never flows back into the account.
        return BitAddress.from(type, new ECKey(), Script.ScriptType.P2PKH);
    }

    /** A completed and signed send of amount to destination, the keys decrypted with the wallet password. */
    private BitSendRequest send(BitcoinBaseWallet account, CoinType type, BitAddress destination, long amount)
            throws Exception {
        // type.value(amount) turns the integer amount into the coin's smallest units, for example
        // 30,000 satoshis for BTC.
        BitSendRequest request = (BitSendRequest) account.generateSendRequest(type, destination, type.value(amount),
                false, null, null);
        // Only an encrypted wallet needs the key; setPassword returns the element whose getKey
        // yields the key derived from PASSWORD.
        if (mWallet.isEncrypted()) {
            DECrypterElement decrypter = mWallet.getDECrypterElement().setPassword(new SecureString(PASSWORD));
            request.aesKey = decrypter.getKey();
        }
        // After this call the request carries the signed transaction and its fee, which the tests
        // read back through getTx and getFee.
        account.completeAndSignTx(request);
        return request;
    }

    @Test
    public void sendsFromTheEncryptedWalletThenSpendsTheChangeAndRefusesATamperedSignature() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        start(btc);
        BitcoinWallet account = (BitcoinWallet) mWallet.createAccount(DerivationSpec.of(btc), true, null);
        // The account is created before encryption, so the next assertion checks that encrypting
        // the wallet reaches accounts it already holds.
        mWallet.encrypt(new DECrypterElement(new SecureString(PASSWORD)));
        assertTrue(account.isEncrypted());
        // to the legacy address (its scriptSig is tampered with below); the change goes to the SegWit one
        mServer.fund(ForkCompat.outputScript(account.getReceiveAddress(KeyScheme.DEFAULT, false).get()), 100_000, 101);
        sync(account);
        assertEquals(btc.value(100_000), account.getBalance());

        // a signature changed after signing: the server refuses it, the caller gets its error, the account is as before
        BitSendRequest tampered = send(account, btc, foreignAddress(btc), 30_000);
        // Only one input exists here: the single 100,000 funding output covers the 30,000 sent.
        TransactionInput input = tampered.getTx().getInputs().get(0);
        // In a P2PKH scriptSig chunk 0 is the DER signature followed by one hash-type byte, so
        // index length - 2 is the last byte of S.
        byte[] signature = input.getScriptSig().getChunks().get(0).data;
        signature[signature.length - 2] ^= 1; // the last byte of S
        byte[] pubKey = input.getScriptSig().getChunks().get(1).data;
        // The same public key is pushed again, so only the signature differs from what was signed.
        input.setScriptSig(new ScriptBuilder().data(signature).data(pubKey).build());
        AppResult<BitTransaction> refused = account.broadcastTxSync(tampered.getTx());
        assertFalse(refused.isSuccess());
        assertTrue(refused.getException() instanceof TransactionBroadcastException);
        assertTrue(refused.getException().getMessage(), refused.getException().getMessage().contains("rejected"));
        // The refused transaction must not appear among the transactions the server accepted.
        assertTrue(mServer.accepted().isEmpty());
        // Still exactly the 100,000 funded, because nothing was taken from the balance for the
        // refused send.
        assertEquals(btc.value(100_000), account.getBalance(false));

        // part of the balance: funded - sent - fee, as soon as the server took it
        BitSendRequest first = send(account, btc, foreignAddress(btc), 30_000);
        assertTrue(account.broadcastTxSync(first.getTx()).isSuccess());
        // 100,000 funded minus 30,000 sent is 70,000, minus the fee; with a fee of 2,000 the
        // confirmed balance would be 68,000.
        Value left = btc.value(70_000).subtract(first.getFee());
        assertEquals(left, account.getBalance(false));

        // the unconfirmed change pays the next send
        BitSendRequest second = send(account, btc, foreignAddress(btc), 20_000);
        // The second send's first input points at the first send's hash, so it spends that
        // transaction's change output before it is confirmed.
        assertEquals(first.getTx().getHash(), second.getTx().getInputs().get(0).getOutpoint().getHash());
        assertTrue(account.broadcastTxSync(second.getTx()).isSuccess());
        // Two, not three, because the tampered transaction was refused.
        assertEquals(2, mServer.accepted().size());

        // the server's history agrees once both are confirmed
        mServer.mine();
        await("the confirmations", () -> account.getTransactions().toList().stream()
                .allMatch(tx -> tx.getAppearedAtChainHeight() > 0) && account.getTransactions().toList().size() == 3);
        // For example, with left at 68,000 and a second fee of 1,500, end is 68,000 - 20,000 -
        // 1,500 = 46,500.
        Value end = left.subtract(btc.value(20_000)).subtract(second.getFee());
        assertEquals(end, account.getBalance(false));
        assertEquals(end, account.getBalance());
        // The first send's value is negative and counts only what left the account, the 30,000 and
        // its fee, because the change came back to it.
        assertEquals(btc.value(-30_000).subtract(first.getFee()),
                account.getTransaction(first.getTx().getHashAsString()).getValue());
    }

    @Test
    public void bitcoinCashSendsWithForkIdAndASignatureWithoutForkIdIsRefused() throws Exception {
        BitcoinCashMain bch = BitcoinCashMain.get();
        start(bch);
        BitcoinWallet account = (BitcoinWallet) mWallet.createAccount(DerivationSpec.of(bch), true, null);
        mServer.fund(ForkCompat.outputScript(account.getReceiveAddress()), 100_000, 101);
        sync(account);

        // Bitcoin's legacy SIGHASH_ALL signature, valid but for the fork: the chain refuses it (replay protection)
        BitSendRequest legacy = send(account, bch, foreignAddress(bch), 30_000);
        // raw is the transaction that broadcastTxSync sends below, so replacing its scriptSig
        // changes what the server receives.
        Transaction raw = legacy.getTx().getRawTransaction();
        TransactionOutput spent = raw.getInput(0).getConnectedOutput();
        // The key is looked up by the public key hash of the P2PKH output being spent.
        ECKey key = account.findKeyFromPubKeyHash(ScriptPattern.extractHashFromP2PKH(spent.getScriptPubKey()), null);
        TransactionSignature signature = raw.calculateSignature(0, key, spent.getScriptPubKey(),
                Transaction.SigHash.ALL, false);
        raw.getInput(0).setScriptSig(ScriptBuilder.createInputScript(signature, key));
        AppResult<BitTransaction> refused = account.broadcastTxSync(legacy.getTx());
        assertFalse(refused.isSuccess());
        assertTrue(refused.getException().getMessage(), refused.getException().getMessage().contains("FORKID"));

        // A new send is built from the account state that the refused broadcast left unchanged.
        BitSendRequest request = send(account, bch, foreignAddress(bch), 30_000);
        assertTrue(account.broadcastTxSync(request.getTx()).isSuccess());
        // One accepted transaction, so the legacy-signed one never reached the server's list.
        assertEquals(1, mServer.accepted().size());
        Value left = bch.value(70_000).subtract(request.getFee());
        // Polled, because the balance after the send updates asynchronously.
        await("the balance", () -> account.getBalance().equals(left));
    }

    @Test
    public void aDigiByteAmountTheDefaultFeeMakesTooLargeIsRefusedWhenTheFeeIsSet() throws Exception {
        DigibyteMain dgb = DigibyteMain.get();
        start(dgb);
        // This sets up application state that AppTransaction relies on; the finally block undoes
        // it with WalletApplication.deinit so later tests start without it.
        SweepWalletTest.configureTheApplication(tmp);
        try {
            BitcoinWallet account = (BitcoinWallet) mWallet.createAccount(DerivationSpec.of(dgb), true, null);
            mServer.fund(ForkCompat.outputScript(account.getReceiveAddress()), 1_000_000, 101);
            sync(account);
            AppTransaction send = new AppTransaction();
            send.setCoinAccountFrom(new CoinAccount(account));
            send.setReceiverAddress(foreignAddress(dgb));
            // From 1,000,000 funded, sending 990,000 leaves only 10,000 for the fee.
            send.setSendValue(dgb.value(990_000));
            // Preparation succeeds because it runs with the server's low fee estimate.
            assertTrue(send.prepareTransaction().isSuccess());

            // the stand-in's estimate, 10 sat/B, is below DigiByte's least fee: the default fee is set instead
            CompletableFuture<AppResult> fee = new CompletableFuture<>();
            // updateFee reports through the callback, and the future bridges that callback to the
            // test thread.
            send.updateFee(fee::complete);
            // The 30-second bound keeps the test from hanging if the callback never comes.
            assertEquals("ERR_FEE_INSUFFICIENT_BALANCE", fee.get(30, TimeUnit.SECONDS).getErrorCode());
        } finally {
            WalletApplication.deinit();
        }
    }

    @Test
    public void anOmniSendCarriesThePayloadAndMovesThePropertyBalances() throws Exception {
        OmniMain omni = OmniMain.get();
        start(omni);
        OmniFamilyWallet sender = (OmniFamilyWallet) mWallet.createAccount(DerivationSpec.of(omni), true, null);
        // The same derivation spec a second time yields a separate account, used here as the
        // receiver.
        OmniFamilyWallet receiver = (OmniFamilyWallet) mWallet.createAccount(DerivationSpec.of(omni), true, null);
        // Chooses the property whose id is 31 among the sender's sub-types; get fails the test if
        // it is absent.
        OmniProperty usdt = (OmniProperty) sender.availableSubTypes().stream()
                .filter(type -> ((OmniProperty) type).getPropertyid() == 31).findFirst().get();
        BitAddress from = sender.getReceiveAddress();
        // BTC for the fees and the Omni property balance go to the same address, because the Omni
        // send spends from it.
        mServer.fund(ForkCompat.outputScript(from), 100_000, 101);
        mServer.fundOmni(from.toString(), 31, 500_000_000L);
        sync(sender);
        sync(receiver);
        await("the Omni balance", () -> sender.getBalance(usdt).equals(usdt.value(500_000_000L)));

        // The receiver's plain address is re-read as an address of the property type so send can
        // pay the property.
        BitAddress to = (BitAddress) usdt.newAddress(receiver.getReceiveAddress().toString());
        BitSendRequest request = send(sender, usdt, to, 200_000_000L);
        Transaction raw = request.getTx().getRawTransaction();
        // Chunk 1 of the first OP_RETURN output is the pushed payload that is compared below.
        Script opReturn = raw.getOutputs().stream().map(output -> output.getScriptPubKey())
                .filter(ScriptPattern::isOpReturn).findFirst().get();
        assertEquals("6f6d6e69" + "0000" + "0000" + "0000001f" + "000000000bebc200",
                Utils.HEX.encode(opReturn.getChunks().get(1).data));
        assertTrue(sender.broadcastTxSync(request.getTx()).isSuccess());

        // 500,000,000 minus the 200,000,000 sent leaves 300,000,000 for the sender.
        await("the sender's Omni balance", () -> sender.getBalance(usdt).equals(usdt.value(300_000_000L)));
        await("the receiver's Omni balance", () -> receiver.getBalance(usdt).equals(usdt.value(200_000_000L)));
        await("the Omni history", () -> sender.getTransactions(usdt).toList().size() == 1);
        // The sender's single property transaction shows the amount as negative, since it left the
        // sender.
        assertEquals(usdt.value(-200_000_000L), sender.getTransactions(usdt).toList().get(0).getValue());
    }
}
