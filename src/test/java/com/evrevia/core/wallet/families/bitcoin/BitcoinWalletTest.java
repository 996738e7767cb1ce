/*
 * Syncs one BTC account of a fixed-phrase wallet with an ElectrumStandIn server over loopback. It
 * follows the account through a first sync, funding in block 101, one more block, a dropped
 * connection with a payment during the outage, and a save and reload. await is the polling helper
 * that this class and BitcoinSendTest both use. BalanceEvents counts the account's balance
 * callbacks. The reload checks that the wallet file and the account database together restore the
 * addresses, history and balance.
 */
package com.evrevia.core.wallet.families.bitcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.app.AppConfig;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.WalletConnectivityStatus;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Transaction;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ElectrumStandIn;

/** A BTC account of a wallet kept in sync with the Electrum stand-in over loopback. */
public class BitcoinWalletTest {
    /**
     * The fixed phrase whose derived addresses are asserted below.
     */
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    /**
     * 30,000 ms, the upper bound of every await.
     */
    private static final long TIMEOUT_MS = 30000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void registerCoinAndDatabase() throws Exception {
        // Registers only BitcoinMain, the one coin this class uses.
        CoinID.addCoinType(BitcoinMain.get());
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("bitcoin-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    /**
     * Checks the condition before each 50 ms sleep, so a condition already true returns at once.
     * After the deadline it fails with the description, so a wait lasts at most about 30 s plus
     * one sleep.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static List<BitTransaction> transactions(WalletAccount account) {
        // Casts to BitcoinWallet, so this works only with Bitcoin-family accounts.
        return ((BitcoinWallet) account).getTransactions().toList();
    }

    /** Counts the balance events. */
    private static class BalanceEvents extends AtomicInteger implements WalletAccountEventListener {
        @Override public void onNewBalance(WalletAccount pocket) { incrementAndGet(); }
        @Override public void onNewBlock(WalletAccount pocket) { }
        @Override public void onTransactionConfidenceChanged(WalletAccount pocket, AbstractTransaction tx) { }
        @Override public void onWalletChanged(WalletAccount pocket) { }
        @Override public void onWalletReset(WalletAccount pocket) { }
        @Override public void onConnectivityStatus(WalletAccount pocket, WalletConnectivityStatus status) { }
        @Override public void onFavoriteAdded(CoinType coinType) { }
        @Override public void onFavoriteRemoved(CoinType coinType) { }
    }

    @Test
    public void showsFundsAndConfirmationsResyncsAfterADropAndKeepsThem() throws Exception {
        BitcoinMain btc = BitcoinMain.get();
        File walletFile = new File(tmp.getRoot(), "w.wallet");
        File dbFolder = tmp.newFolder("db");
        try (ElectrumStandIn server = new ElectrumStandIn(btc)) {
            int port = server.start(0);
            server.setTip(100);
            Wallet wallet = new Wallet(new SecureString(PHRASE), null);
            wallet.setDbFolder(dbFolder);
            // Autosaves to walletFile with a one-second delay; saveNow below forces the write
            // before the reload.
            wallet.autosaveToFile(walletFile, 1, TimeUnit.SECONDS, null);
            BitcoinWallet account = (BitcoinWallet) wallet.createAccount(DerivationSpec.of(btc), true, null);
            // the BIP44, BIP49 and BIP84 test vectors of the phrase (m/4x'/0'/0'/0/0)
            for (KeyScheme scheme : account.availableKeySchemes()) {
                String address = account.getReceiveAddress(scheme, false).get().toString();
                // Only the two SegWit schemes have their own expected address; any other scheme
                // must give the legacy one.
                assertEquals(scheme.toString(), scheme == KeyScheme.SEGWIT_COMPAT ? "37VucYSaXLCAsxYyAPfbSi9eh4iEcbShgf"
                        : scheme == KeyScheme.SEGWIT_NATIVE ? "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu"
                        : "1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", address);
            }
            BalanceEvents balanceEvents = new BalanceEvents();
            // Registered before the controller starts, so the balance event of the funding is
            // counted.
            account.addEventListener(balanceEvents);
            ServerClientController controller = new ServerClientController("test", ImmutableList.of(
                    new CoinAddress(btc, new ServerAddress("127.0.0.1", port, false))),
                    ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
            File cacheDir = tmp.newFolder("cache");
            controller.setCacheDir(cacheDir, 1 << 20);
            controller.startAsync(account);
            await("the first sync", () -> account.isConnected() && !account.isLoading());
            assertEquals(btc.zeroCoin(), account.getBalance());

            // the server funds the first receive address in block 101
            BitAddress receive = account.getReceiveAddress();
            // fund returns the funding transaction, whose id the account's history must match.
            Transaction funding = server.fund(ForkCompat.outputScript(receive), 100_000, 101);
            await("the funding", () -> account.getBalance().equals(btc.value(100_000)));
            // The timestamp expected from the server for block 101 is 1,600,000,000 + 600 × 101 =
            // 1,600,060,600.
            await("its block time", () -> transactions(account).get(0).getTimestamp() == 1_600_000_000L + 600 * 101);
            BitTransaction received = transactions(account).get(0);
            assertEquals(1, transactions(account).size());
            assertEquals(funding.getTxId(), received.getHash());
            assertEquals(btc.value(100_000), received.getValue());
            assertEquals(101, received.getAppearedAtChainHeight());
            // The controller caches the raw transaction under the cache directory as coin id then
            // txid.
            assertTrue(new File(cacheDir, btc.getId() + "/" + funding.getTxId()).isFile());
            long confirmations = received.getConfirmations();
            assertEquals(1, confirmations); // in the tip block
            assertNotEquals(receive, account.getReceiveAddress()); // the used address is not offered again
            await("a balance event", () -> balanceEvents.get() > 0);

            server.mine();
            // mine adds one block, so the count goes from 1 to 2.
            await("one confirmation more",
                    () -> transactions(account).get(0).getConfirmations() == confirmations + 1);

            // a payment to another scheme's address arrives while the server is unreachable
            List<KeyScheme> schemes = account.availableKeySchemes();
            // The last scheme in the list gives an address that differs from the first receive
            // address.
            BitAddress other = account.getReceiveAddress(schemes.get(schemes.size() - 1), false).get();
            server.setOnline(false);
            await("the disconnection", () -> !account.isConnected());
            // Height 0 leaves this payment unconfirmed, which is why getBalance(false) excludes it
            // below.
            server.fund(ForkCompat.outputScript(other), 50_000, 0);
            server.setOnline(true);
            // 100,000 + 50,000 = 150,000, reached only after the account reconnects and re-syncs.
            await("the re-sync", () -> account.getBalance().equals(btc.value(150_000)));
            assertEquals(2, transactions(account).size());
            assertEquals(btc.value(100_000), account.getBalance(false)); // the unconfirmed payment is not safe yet

            controller.stopAllAsync();
            // Saved after the controller stops and before the account closes, so the file holds
            // the final used addresses.
            wallet.saveNow();
            account.closeAccount();

            // the wallet file keeps the keys and used addresses, the account database the history and balance
            Wallet loaded = Wallet.loadFromProto(Wallet.walletProtoFromFile(walletFile), dbFolder, false);
            BitcoinWallet reloaded = (BitcoinWallet) loaded.getAccount(account.getId());
            // The same next receive address shows that the used addresses survived the reload.
            assertEquals(account.getReceiveAddress(), reloaded.getReceiveAddress());
            assertEquals(2, transactions(reloaded).size());
            assertEquals(btc.value(150_000), reloaded.getBalance());
        }
    }
}
