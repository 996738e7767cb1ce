/*
 * Derives the first FIO account of a known mnemonic and compares its receive address and private
 * key with fixed expected strings. The class setup registers the FIO coin, sets a database folder
 * only if none is set yet, and initialises CoreDatabase before any wallet is created; each test
 * gets a fresh temporary folder.
 */
package com.evrevia.core.coins;

import static org.junit.Assert.assertEquals;

import com.evrevia.app.AppConfig;
import com.evrevia.core.SecureString;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.families.fio.FioWallet;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FioMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void registerCoinAndDatabase() throws Exception {
        CoinID.addCoinType(FioMain.get());
        // Same check as SweepWalletTest, so one database folder serves the whole JVM.
        if (AppConfig.WalletsDBDir == null) {
            AppConfig.WalletsDBDir = Files.createTempDirectory("fio-test-db").toFile();
        }
        // Runs after the folder is set, since it reads AppConfig.WalletsDBDir.
        CoreDatabase.initialize();
    }

    /** The FIO SDK's published test vector: this phrase's first FIO key (m/44'/235'/0'/0/0). */
    @Test
    public void accountOfThePhraseHasTheFioKeysOfTheFioSdkVector() throws Exception {
        Wallet wallet = new Wallet(new SecureString(
                "valley alien library bread worry brother bundle hammer loyal barely dune brave"), null);
        wallet.setDbFolder(tmp.newFolder("db"));
        // The account's receive address and private key must match the expected strings below
        // exactly.
        FioWallet account = (FioWallet) wallet.createAccount(DerivationSpec.of(FioMain.get()), true, null);

        assertEquals("FIO5kJKNHwctcfUM5XZyiWSqSTM5HTzznJP9F3ZdbhaQAHEVq575o", account.getReceiveAddress().toString());
        assertEquals("5Kfe23FWkJkK1lCOHaJsO7mDLqrBVPYkZ5aqWi07Wq7DZoG2lbi", account.getPrivateKeyWIF(null));
    }
}
