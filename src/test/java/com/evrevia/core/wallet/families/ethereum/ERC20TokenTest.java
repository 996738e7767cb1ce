package com.evrevia.core.wallet.families.ethereum;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrevia.app.AppResult;
import com.evrevia.app.AppTransaction;
import com.evrevia.app.SweepWalletTest;
import com.evrevia.app.WalletApplication;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.Value;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EthFamilyServer;

/**
 * A default ERC-20 token of an Ethereum account (Tether USD from ethereum.main.contracts.json) run by the stand-in
 * chain: its balance, a transfer sent as the program sends it (AppTransaction), and a transfer the chain refuses.
 */
public class ERC20TokenTest {
    /** A phrase of its own: account databases are cached by file name. */
    private static final String PHRASE = "zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo wrong";
    /**
     * Shared by every test and passed to the derivation spec, the server address and the value
     * helpers.
     */
    private static final EthereumMain ETH = EthereumMain.get();

    /**
     * A class rule, so the folder exists before configureTheApplication runs. connect still makes
     * a new subfolder per test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private EthFamilyServer mServer;
    private ServerClientController mController;
    private EthFamilyWallet mSender;
    private EthFamilyWallet mReceiver;
    private ERC20Token mToken;

    @BeforeClass
    public static void configureTheApplication() throws Exception {
        SweepWalletTest.configureTheApplication(tmp);
    }

    @AfterClass
    public static void stopTheApplication() {
        WalletApplication.deinit();
    }

    @After
    public void stop() throws Exception {
        // Clients are stopped before the server closes, then both accounts close their databases.
        mController.stopAllAsync();
        mServer.close();
        mSender.closeAccount();
        mReceiver.closeAccount();
    }

    /**
     * Two accounts; the chain runs the default USDT contract, which gives the sender these units; 1 ETH for gas. The
     * token is not a favourite: its balance comes with the history all the same, as the account screen lists it.
     */
    private void connect(long tokenUnits) throws Exception {
        // Both accounts come from this one wallet. The second createAccount call gives the
        // receiver.
        Wallet wallet = new Wallet(new SecureString(PHRASE), null);
        wallet.setDbFolder(tmp.newFolder());
        mSender = (EthFamilyWallet) wallet.createAccount(DerivationSpec.of(ETH), true, null);
        mReceiver = (EthFamilyWallet) wallet.createAccount(DerivationSpec.of(ETH), true, null);
        // get() throws NoSuchElementException if no listed contract has this symbol.
        EthContract usdt = WalletApplication.factory().accountEthContracts(mSender).stream()
                .filter(contract -> "USDT".equals(contract.getExtras().optString("symbol"))).findFirst().get();
        mToken = ERC20Token.getERCToken(usdt);

        mServer = EthFamilyServer.ethereum(1, 0);
        // Six decimals, so tokenUnits are millionths: 100_000_000 units is 100 tokens and
        // 10_000_000 is 10.
        mServer.deployToken(usdt.getContractAddress(), "Tether USD", "USDT", 6);
        mServer.fundToken(usdt.getContractAddress(), mSender.getReceiveAddress().toString(),
                BigInteger.valueOf(tokenUnits));
        // Only the sender gets ETH. The receiver's ETH balance stays zero, and the first test
        // checks this.
        mServer.fund(mSender.getReceiveAddress().toString(), ETH.oneCoin().getBigInt());
        mController = new ServerClientController("test", ImmutableList.of(new CoinAddress(ETH,
                new ServerAddress("127.0.0.1", mServer.getPort(), false))), ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        mController.startAsync(mSender);
        mController.startAsync(mReceiver);
        // Polls until both accounts are connected and the sender's token balance matches the
        // funded units.
        await("the token balance", () -> mSender.isConnected() && mReceiver.isConnected()
                && mSender.getBalance(mToken).equals(mToken.value(tokenUnits)));
    }

    /** The account's single token transaction, as the history screen gets it. */
    private ERC20Transaction tokenTransaction(WalletAccount account) {
        // Asserts that the account has exactly one token transaction for mToken, then casts it.
        List<AbstractTransaction> history = WalletApplication.factory().getTransactions(account, mToken);
        assertEquals(1, history.size());
        return (ERC20Transaction) history.get(0);
    }

    @Test
    public void aTokenTransferMovesTheTokenAndOnlyTheGasAndShowsInBothHistories() throws Exception {
        connect(100_000_000);
        assertEquals(mToken.value("100"), mSender.getBalance(mToken));

        AppTransaction send = new AppTransaction();
        send.setCoinAccountFrom(new CoinAccount(mSender, mToken));
        send.setReceiverAddress(mReceiver.getReceiveAddress());
        send.setSendValue(mToken.value("30"));
        // prepareTransaction must succeed before broadcastTransaction. The error message is the
        // assertion message.
        AppResult<?> prepared = send.prepareTransaction();
        assertTrue(prepared.getErrorMessage(), prepared.isSuccess());
        AppResult<?> sent = send.broadcastTransaction(null);
        assertTrue(sent.getErrorMessage(), sent.isSuccess());

        await("the token balances", () -> mSender.getBalance(mToken).equals(mToken.value("70"))
                && mReceiver.getBalance(mToken).equals(mToken.value("30")));
        ERC20Transaction out = tokenTransaction(mSender);
        ERC20Transaction in = tokenTransaction(mReceiver);
        assertTrue(out.getAppearedAtChainHeight() > 0);
        // The outgoing record carries a negative value, the incoming one the positive amount.
        assertEquals(mToken.value("-30"), out.getValue());
        assertEquals(mReceiver.getReceiveAddress(), out.getAddress());
        assertEquals(mToken.value("30"), in.getValue());
        assertEquals(mSender.getReceiveAddress(), in.getAddress());
        assertFalse(out.isApproval() || in.isApproval());

        // The gas is read from the ETH transaction with the token transfer's hash. Since the
        // transfer moves no ETH, the sender keeps exactly one coin minus that fee.
        Value gas = mSender.getTransaction(out.getHashAsString()).getFee();
        assertTrue(gas.isPositive());
        assertEquals(ETH.oneCoin().subtract(gas), mSender.getBalance());
        assertEquals(ETH.zeroCoin(), mReceiver.getBalance());
    }

    @Test
    public void aTransferAboveTheTokenBalanceIsRefusedAsTheChainWould() throws Exception {
        connect(10_000_000);
        // transfer(receiver, 10000001) encoded from the contract's ABI: 10.000001 tokens, one unit
        // more than the 10 held.
        byte[] tooMuch = mSender.getContract(mToken).getContract().getByName("transfer")
                .encode(mReceiver.getReceiveAddress().toString(), "10000001");
        // The call goes to the token contract with zero ETH. The call data carries the transfer.
        EthAddress contract = new EthAddress(ETH, mToken.getAddress());

        // the gas estimate runs the call: it reverts
        SendRequest estimated = mSender.getSendToRequest(contract, ETH.zeroCoin(), tooMuch);
        // Without a gas limit, completeTransaction estimates gas by running the call, which
        // reverts and surfaces as WalletAccountException.
        Exception refused = assertThrows(WalletAccount.WalletAccountException.class,
                () -> mSender.completeTransaction(estimated));
        assertTrue(refused.getMessage(), refused.getMessage().contains("execution reverted"));

        // sent anyway with a gas limit of its own: mined as failed, the gas paid, no token moved
        SendRequest forced = mSender.getSendToRequest(contract, ETH.zeroCoin(), tooMuch);
        // With a gas limit set, the same request completes where the estimated one threw.
        forced.setGasLimit(BigInteger.valueOf(100_000));
        mSender.completeTransaction(forced);
        assertTrue(mSender.broadcastTxSync((EthTransaction) forced.getTx()).isSuccess());
        String hash = forced.getTx().getHashAsString();
        // Mined and with ETH below one coin, which means the gas of the failed call was charged.
        await("the failed transaction", () -> mSender.getTransaction(hash).getAppearedAtChainHeight() > 0
                && mSender.getBalance().isLessThan(ETH.oneCoin()));
        // Balances are refreshed before the token balance is compared.
        mSender.updateBalances(false);
        assertEquals(mToken.value("10"), mSender.getBalance(mToken));
        // The failed transfer still appears once in the token history, with a value of zero.
        assertEquals(mToken.value(0), tokenTransaction(mSender).getValue());
        assertEquals(ETH.oneCoin().subtract(mSender.getTransaction(hash).getFee()), mSender.getBalance());
    }
}
