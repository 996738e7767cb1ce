package com.evrevia.core.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.app.AppConfig;
import com.evrevia.app.SeedInfo;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.protos.Protos;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WalletTest {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    private static final List<String> WORDS = Arrays.asList(PHRASE.split(" "));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void registerCoinAndDatabase() throws Exception {
        CoinID.addCoinType(EthereumMain.get());
        // accounts keep their data in the core database
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("wallet-test-db").toFile();
        }
        CoreDatabase.initialize();
    }

    private static DECrypterElement decrypter(Wallet wallet, String password) {
        return wallet.getDECrypterElement().setPassword(new SecureString(password));
    }

    /** Created as the app does, with two Ethereum accounts, and saved to "w.wallet". */
    private Wallet createAndSave() throws Exception {
        Wallet wallet = new Wallet(new SecureString(PHRASE), new SecureString("TREZOR"));
        wallet.setDbFolder(new File(tmp.getRoot(), "db"));
        wallet.encrypt(new DECrypterElement(new KeyCrypterScrypt(1024)).setPassword(new SecureString("pw")));
        wallet.setName("Savings");
        wallet.autosaveToFile(new File(tmp.getRoot(), "w.wallet"), 5, TimeUnit.SECONDS, null);
        wallet.setSeedConfirmed(true);
        DECrypterElement decrypter = decrypter(wallet, "pw");
        wallet.createAccount(DerivationSpec.of(EthereumMain.get()), true, decrypter.getKey());
        wallet.createAccount(DerivationSpec.of(EthereumMain.get()), true, decrypter.getKey());
        wallet.saveNow();
        return wallet;
    }

    private Wallet load() throws Exception {
        return Wallet.loadFromProto(Wallet.walletProtoFromFile(new File(tmp.getRoot(), "w.wallet")),
                new File(tmp.getRoot(), "db"), false);
    }

    private static List<String> ids(List<WalletAccount> accounts) {
        List<String> ids = new ArrayList<>();
        for (WalletAccount account : accounts) ids.add(account.getId());
        return ids;
    }

    @Test
    public void idComesFromPhraseAndPassphrase() {
        Wallet wallet = new Wallet(new SecureString(PHRASE), new SecureString("TREZOR"));
        assertEquals(wallet.getId(), new Wallet(new SecureString(PHRASE), new SecureString("TREZOR")).getId());
        assertNotEquals(wallet.getId(), new Wallet(new SecureString(PHRASE), null).getId());
        assertEquals(wallet.getId().substring(0, 16), wallet.getIdShort());
        assertTrue(wallet.isOwnSeed(WORDS, "TREZOR"));
        assertFalse(wallet.isOwnSeed(WORDS, null));
        try {
            new Wallet(new SecureString(PHRASE.replace("about", "abandon")), null); // bad checksum
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void createEncryptSaveLoadKeepsTheWallet() throws Exception {
        Wallet wallet = createAndSave();
        List<String> accountIds = ids(wallet.getAllAccounts());
        assertEquals(2, accountIds.size());
        assertNotEquals(accountIds.get(0), accountIds.get(1));

        Wallet loaded = load();
        assertEquals(wallet.getId(), loaded.getId());
        assertEquals("Savings", loaded.getName());
        assertTrue(loaded.isSeedConfirmed());
        assertTrue(loaded.isEncrypted());
        assertTrue(loaded.isInitialized());
        assertFalse(loaded.walletNeedsUpgrade());
        assertTrue(loaded.isOwnSeed(WORDS, "TREZOR"));
        assertEquals(new File(new File(tmp.getRoot(), "db"), wallet.getIdShort()), loaded.getDbFolder());
        assertEquals(accountIds, ids(loaded.getAllAccounts()));
        WalletAccount account = loaded.getAccount(accountIds.get(0));
        assertTrue(account.isEncrypted());
        assertEquals(wallet.getAccount(accountIds.get(0)).getReceiveAddress().toString(),
                account.getReceiveAddress().toString());
    }

    @Test
    public void recoveryPhraseOnlyWithTheRightPassword() throws Exception {
        createAndSave();
        Wallet loaded = load();
        assertTrue(loaded.checkDecrypter(decrypter(loaded, "pw")).isSuccess());
        assertFalse(loaded.checkDecrypter(decrypter(loaded, "wrong")).isSuccess());

        SeedInfo seed = loaded.getRecoveryPhrase(decrypter(loaded, "pw"));
        assertEquals(PHRASE, seed.seed);
        assertTrue(seed.isBIP39);
        try {
            loaded.getRecoveryPhrase(decrypter(loaded, "wrong"));
            fail();
        } catch (KeyCrypterException expected) {
        }
    }

    @Test
    public void damagedWalletFailsToLoad() throws Exception {
        createAndSave();
        File file = new File(tmp.getRoot(), "w.wallet");
        byte[] bytes = Files.readAllBytes(file.toPath());

        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length - 1));
        try {
            Wallet.walletProtoFromFile(file);
            fail();
        } catch (UnreadableWalletException expected) {
        }

        Protos.Wallet unknownCoin = Protos.Wallet.parseFrom(bytes).toBuilder()
                .addPockets(Protos.WalletPocket.newBuilder().setNetworkIdentifier("nocoin.main")).build();
        try {
            Wallet.loadFromProto(unknownCoin, tmp.getRoot(), true);
            fail();
        } catch (UnreadableWalletException expected) {
        }
    }
}
