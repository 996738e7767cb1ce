package com.evrevia.core.network;

import com.evrevia.CoreConfig;
import com.evrevia.app.AppConfig;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.database.CoreDatabase;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.stratumj.ServerAddress;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.WebSocketStandIn;

/**
 * Two accounts of a wallet of a fixed phrase against a stand-in server, connected as the program connects them
 * (ServerClientController → the coin's server client).
 */
public abstract class ServerClientTestBase {
    private static final String PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebSocketStandIn mServer;
    private ServerClientController mController;
    protected WalletAccount mSender;
    protected WalletAccount mReceiver;

    @BeforeClass
    public static void registerCoinsAndDatabase() throws Exception {
        CoreConfig.SUPPORTED_COINS.size(); // loading CoreConfig registers the coins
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

    /** The sender and the receiver, the first and second accounts of type; fund pays the sender; both connect. */
    protected void connect(WebSocketStandIn server, CoinType type, Consumer<String> fund) throws Exception {
        mServer = server;
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder());
        mSender = wallet.createAccount(DerivationSpec.of(type), true, null);
        mReceiver = wallet.createAccount(DerivationSpec.of(type), true, null);
        fund.accept(mSender.getReceiveAddress().toString());
        mController = new ServerClientController("test", Arrays.asList(new CoinAddress(type,
                new ServerAddress("127.0.0.1", server.getPort(), false))), ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        mController.startAsync(mSender);
        mController.startAsync(mReceiver);
    }
}
