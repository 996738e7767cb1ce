package com.evrevia.app;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrevia.CoreConfig;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SerializedKey;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.bitcoin.BitcoinWallet;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ElectrumStandIn;

/**
 * SweepWallet moves the coins of a paper wallet's WIF key into an account, twice in a run if asked; AppTransaction
 * broadcasts the sweep.
 */
public class SweepWalletTest {
    /** A phrase of its own: account databases are cached by file name. */
    private static final String PHRASE =
            "letter advice cage absurd amount doctor acoustic avoid letter advice cage above";

    /**
     * Class-wide folder, so the wallets, cache, controller and accounts folders of one class run
     * share one root.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private ElectrumStandIn mServer;
    private ServerClientController mController;
    private Wallet mWallet;

    @BeforeClass
    public static void configureTheApplication() throws Exception {
        // Delegates to the public overload so other test classes can pass their own
        // TemporaryFolder.
        configureTheApplication(tmp);
    }

    /** What EvreviaWallet.main does before the window: App.init's folders, then WalletApplication.factory(). */
    public static void configureTheApplication(TemporaryFolder tmp) throws Exception {
        configureTheFolders(tmp);
        WalletApplication.factory();
    }

    /** App.init's folders under tmp (the databases' folder once per JVM: CoreDatabase keeps it), the coins. */
    public static void configureTheFolders(TemporaryFolder tmp) throws Exception {
        CoreConfig.SUPPORTED_COINS.size(); // registers the coins
        AppConfig.WalletsDir = tmp.newFolder("wallets");
        AppConfig.CacheDir = tmp.newFolder("cache");
        // FioMainTest makes the same null check, so whichever class runs first in the JVM picks
        // the folder and the others keep it.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("app-test-db").toFile();
        }
    }

    @AfterClass
    public static void stopTheApplication() {
        WalletApplication.deinit();
    }

    @After
    public void stop() {
        mController.stopAllAsync();
        mServer.close();
        // Closes only the accounts mWallet.getAllAccounts returns.
        mWallet.getAllAccounts().forEach(WalletAccount::closeAccount);
    }

    /** What the sweep reports to its listener. */
    private static class Listener implements SweepWallet.OnSweepStatusUpdate {
        /**
         * Statuses, errors and the completed transaction go into one list in arrival order, so a
         * test can check the whole sequence with a single equality.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void status(SweepWallet.TxStatus status) {
            events.add(status);
        }

        @Override
        public void error(SweepWallet.Error error, AppResult result) {
            events.add(error);
        }

        @Override
        public void complete(AppTransaction appTransaction) {
            events.add(appTransaction);
        }
    }

    @Test
    public void sweepsTheCoinsOfAWifKeyIntoTheAccount() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        mServer = new ElectrumStandIn(btc);
        // The controller is pointed at the port start returns.
        int port = mServer.start(0);
        mServer.setTip(100);
        mController = new ServerClientController("test", ImmutableList.of(
                new CoinAddress(btc, new ServerAddress("127.0.0.1", port, false))),
                ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        // 1 << 20 is 1,048,576.
        mController.setCacheDir(tmp.newFolder("controller"), 1 << 20);
        mWallet = new Wallet(new SecureString(PHRASE), null);
        mWallet.setDbFolder(tmp.newFolder("accounts"));
        BitcoinWallet account = (BitcoinWallet) mWallet.createAccount(DerivationSpec.of(btc), true, null);
        mController.startAsync(account);
        // Polls until the account is connected and no longer loading, so the funding and sweep
        // below start from a synced account.
        await("the account's sync", () -> account.isConnected() && !account.isLoading());

        // coins on the key's P2PKH and P2WPKH addresses
        ECKey paperKey = ECKey.fromPrivate(Sha256Hash.hash("paper wallet".getBytes()));
        // Two outputs of the same key, 50,000 and 30,000 units, which the sweep must gather
        // together: 80,000 in all.
        mServer.fund(ScriptBuilder.createP2PKHOutputScript(paperKey), 50_000, 101);
        mServer.fund(ScriptBuilder.createP2WPKHOutputScript(paperKey), 30_000, 0);
        SerializedKey serializedKey = new SerializedKey(paperKey.getPrivateKeyAsWiF(btc));

        Listener listener = new Listener();
        AppResult<AppTransaction> sweep =
                new SweepWallet(mController, account, serializedKey, null, listener).startSweeping();
        assertTrue(sweep.isSuccess());
        AppTransaction appTransaction = sweep.getResult();
        // The last event is the very AppTransaction that complete received; it is also the sweep's
        // result.
        assertEquals(ImmutableList.of(SweepWallet.TxStatus.DECODING, SweepWallet.TxStatus.LOADING,
                SweepWallet.TxStatus.SIGNING, appTransaction), listener.events);
        assertTrue(appTransaction.isSweep());
        assertEquals(btc.value(80_000), appTransaction.getSweepValue());

        // a sweep is signed with the swept key: the wallet's password plays no part
        AppResult<CryptoTransaction> sent = appTransaction.broadcastTransaction(null);
        assertTrue(sent.isSuccess());
        assertEquals(1, mServer.accepted().size());
        // One transaction with two inputs, one for each funded output of the paper key.
        assertEquals(2, mServer.accepted().get(0).getInputs().size());
        // The account receives what was swept less the fee: 80,000 minus getTotalFee.
        Value swept = btc.value(80_000).subtract(appTransaction.getTotalFee());
        await("the swept coins", () -> account.getBalance().equals(swept));
        // The account the sweep's transaction came from is closed here, before the same key is
        // swept again.
        appTransaction.getWalletAccountFrom().closeAccount();

        // the same key, funded again, swept again in the same run
        mServer.fund(ScriptBuilder.createP2PKHOutputScript(paperKey), 20_000, 0);
        Listener again = new Listener();
        sweep = new SweepWallet(mController, account, serializedKey, null, again).startSweeping();
        // The listener's events are the failure message, so a failed second sweep shows what it
        // reported.
        assertTrue(again.events.toString(), sweep.isSuccess());
        assertEquals(btc.value(20_000), sweep.getResult().getSweepValue());
        assertTrue(sweep.getResult().broadcastTransaction(null).isSuccess());
        // The balance builds on the first sweep: its result plus 20,000, less the second
        // transaction's fee.
        Value sweptTwice = swept.add(btc.value(20_000)).subtract(sweep.getResult().getTotalFee());
        await("the coins swept again", () -> account.getBalance().equals(sweptTwice));
        sweep.getResult().getWalletAccountFrom().closeAccount();

        // a key without coins
        Listener empty = new Listener();
        SerializedKey emptyKey = new SerializedKey(new ECKey().getPrivateKeyAsWiF(btc));
        assertFalse(new SweepWallet(mController, account, emptyKey, null, empty).startSweeping().isSuccess());
        // Earlier statuses may come first; only the last event must be the ZERO_COINS error,
        // compared by identity as an enum constant.
        assertSame(SweepWallet.Error.ZERO_COINS, empty.events.get(empty.events.size() - 1));
    }
}
