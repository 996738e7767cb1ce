/*
 * Runs FIO accounts of WalletApplication end to end against a FioStandIn chain and an
 * EthFamilyServer, both reached through one ServerClientController. start builds the chain, the
 * servers, the controller and the application once for the class, and stop tears them down. Both
 * tests share that state: balances, names and requests from one test are still on the chain in the
 * other, and registerAddress throws on a name already registered, so each test uses its own seed
 * phrases and FIO names. wallet, sync and account set up connected accounts, and call drives
 * DAppBrowser handlers as the services page would, collecting each reply in sReplies.
 */
package com.evrevia.app;

import static com.evrevia.core.wallet.families.bitcoin.BitcoinWalletTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.FioMain;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.fio.FioAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import fiofoundation.io.fiosdk.implementations.FIONetworkProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIOBalanceRequest;

import java.util.ArrayList;
import java.util.List;

import org.bitcoinj.core.ECKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.EthFamilyServer;
import standin.FioStandIn;

/** FIO accounts of WalletApplication's wallets against the FIO stand-in: transfers, names, requests, OBT data. */
public class FioTest {
    /**
     * Creates every wallet in wallet and unlocks it again in decrypter, so the two must keep using
     * the same value.
     */
    private static final String PASSWORD = "fio password";
    /**
     * The URL that every DAppBrowser.Request of these tests is made with, as if it came from the
     * services site.
     */
    private static final String SERVICES = "https://services.wallet.example/";

    /**
     * One folder for the whole class: the application's folders and the controller's cache both go
     * under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start and shared by both tests.
     */
    private static FioStandIn sChain;
    private static EthFamilyServer sEthereum;
    private static ServerClientController sController;
    private static WalletApplication sApp;
    /** What the page gets back: the replies DAppBrowser sends to the services window. */
    private static final List<JSONObject> sReplies = new ArrayList<>();

    /** The FIO SDK singleton keeps the first server it is given: one chain for the class. */
    @BeforeClass
    public static void start() throws Exception {
        SweepWalletTest.configureTheFolders(tmp);
        // Port 0 lets the system pick a free port, which getPort then reads back for the
        // controller and the properties.
        sChain = new FioStandIn(0);
        // Points evrevia.servers.fio.main, evrevia.fio.provider.url and evrevia.fio.history.url at
        // this chain before the controller and the application are built.
        sChain.properties().forEach(System::setProperty);
        sEthereum = EthFamilyServer.ethereum(1, 0);
        // The FIO server address carries the "v1/" path of the chain API, while the Ethereum one
        // has none.
        sController = new ServerClientController("test", ImmutableList.of(
                new CoinAddress(FioMain.get(), new ServerAddress("127.0.0.1", sChain.getPort(), false, "v1/")),
                new CoinAddress(EthereumMain.get(), new ServerAddress("127.0.0.1", sEthereum.getPort(), false))),
                ServerClientController.DEFAULT_CONNECTIVITY_HELPER);
        // 1 << 20 is 1048576.
        sController.setCacheDir(tmp.newFolder("controller"), 1 << 20);
        sApp = WalletApplication.factory();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops the clients before closing the servers they talk to, and deinitialises the
        // application last.
        sController.stopAllAsync();
        sChain.close();
        sEthereum.close();
        WalletApplication.deinit();
    }

    /** A wallet of the phrase in WalletApplication with an account of each coin. */
    private static Wallet wallet(String phrase, CoinType... coins) {
        Wallet wallet = sApp.createWallet(new SecureString(phrase), null,
                new DECrypterElement(new SecureString(PASSWORD)), true).getResult();
        for (CoinType coin : coins) {
            // account later takes the first account of each coin, so each coin given here must
            // leave exactly that account in this wallet.
            sApp.addCoin(coin, coin.getName(), null, decrypter(wallet));
        }
        return wallet;
    }

    /**
     * Starts and waits for one account at a time; await fails the test if an account never becomes
     * connected and done loading.
     */
    private static void sync(WalletAccount... accounts) throws InterruptedException {
        for (WalletAccount account : accounts) {
            sController.startAsync(account);
            await("the sync of " + account.getName(), () -> account.isConnected() && !account.isLoading());
        }
    }

    private static DECrypterElement decrypter(Wallet wallet) {
        return wallet.getDECrypterElement().setPassword(new SecureString(PASSWORD));
    }

    private static WalletAccount account(Wallet wallet, CoinType coin) {
        // Throws IndexOutOfBoundsException when the wallet has no account of the coin.
        return wallet.getAccounts(coin).get(0);
    }

    private static String key(Wallet wallet) {
        // The FIO receive address is the account's FIO public key, the string the chain's fund,
        // registerAddress and request look-ups take.
        return account(wallet, FioMain.get()).getReceiveAddress().toString();
    }

    /**
     * Checks that balance and names reach the wallet, then a transfer and a refused overdraft,
     * then the refreshed balance and history.
     */
    @Test
    public void anAccountShowsItsBalanceAndNamesAndSendsFio() throws Exception {
        FioMain fio = FioMain.get();
        Wallet wallet = wallet("program suffer steak average great behave catalog hybrid kingdom bag gossip drift",
                fio);
        WalletAccount account = account(wallet, fio);
        // 10_000_000_000 SUFs are the 10 FIO asserted below, so 1 FIO is 1_000_000_000 SUFs.
        sChain.fund(key(wallet), 10_000_000_000L);
        // Registered before the sync so that the name look-ups below find it.
        sChain.registerAddress("alice@evrevia", key(wallet));
        sync(account);
        assertEquals(fio.value("10"), account.getBalance());
        assertEquals(List.of("alice@evrevia"), sApp.getFioAddressesFromPubKey(key(wallet)));
        // the address book finds the FIO name's public address through FIOProtocol
        assertEquals(key(wallet), AppAddressBook.getInstance().searchWithDomains(fio, "alice@evrevia").getResult()
                .get(0).address);

        // 3 FIO to a public key, 2 FIO fee: both balances and the history move
        FioAddress to = new FioAddress(fio, ECKey.fromPrivate(new byte[]{7}).getPubKey());
        AppTransaction send = new AppTransaction.Builder().setCoinAccountFrom(new CoinAccount(account))
                .setReceiverAddress(to).setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER).build();
        // The chain charges 2 FIO for this transfer, so the sender drops from 10 to 5 FIO and the
        // payee gets exactly 3_000_000_000 SUFs.
        send.setSendValue(fio.value("3"));
        assertTrue(send.prepareTransaction().isSuccess());
        AppResult<?> sent = send.broadcastTransaction(decrypter(wallet));
        assertTrue(sent.getErrorMessage(), sent.isSuccess());
        // Reads the payee's balance from the chain itself, not from any wallet account.
        assertEquals(3_000_000_000L, new FIONetworkProvider(sChain.properties().get("evrevia.fio.provider.url"))
                .getFIOBalance(new GetFIOBalanceRequest(to.toString())).getBalance().longValue());

        // more than the chain has, before the wallet heard of the first: refused with the chain's error
        SendRequest overdraft = account.getSendToRequest(to, fio.value("20"), null);
        // signTransaction needs the wallet's key in the request, taken here from the unlocked
        // decrypter.
        overdraft.aesKey = decrypter(wallet).getKey();
        account.completeTransaction(overdraft);
        account.signTransaction(overdraft);
        AppResult<AbstractTransaction> refused = account.broadcastTxSync(overdraft.getTx());
        assertFalse(refused.isSuccess());
        assertEquals("Insufficient balance.", refused.getErrorMessage());

        sController.startOrResetAccountAsync(account); // the account's refresh
        // 10 − 3 sent − 2 fee leaves 5 FIO; the refused transaction never reached the chain, so
        // only one transaction shows, of −5 (3 sent plus the fee).
        await("the new balance", () -> account.getBalance().equals(fio.value("5")));
        await("the history", () -> account.getTransactions().toList().size() == 1);
        assertEquals(fio.value("-5"), ((AbstractTransaction) account.getTransactions().toList().get(0)).getValue());
    }

    /**
     * Has the shape of the DAppBrowser handlers, so method references such as
     * DAppBrowser.getInstance()::handleGetFioRequests fit it.
     */
    private interface FioFunction {
        void handle(DAppBrowser.DAppBridge bridge, DECrypterElement decrypter, DAppBrowser.Request req);
    }

    /**
     * The SDK packet {id, fn, data} of the services site, handled as the services window does with the wallet
     * active: a function that asks the password gets the wallet's keys of the FIO identifier on the SDK first.
     * The result of its reply.
     */
    private static Object call(Wallet wallet, String fn, Object data, String fioIdentifier, FioFunction function)
            throws Exception {
        // Selects the wallet before any key is set or handler runs.
        sApp.selectWallet(wallet.getId());
        // The id is the number of replies so far, so each call gets a new one: the third call of
        // the class sends id 2.
        DAppBrowser.Request req = new DAppBrowser.Request(SERVICES,
                new JSONObject().put("id", sReplies.size()).put("fn", fn).put("data", data));
        DECrypterElement decrypter = decrypter(wallet);
        if (fioIdentifier != null) {
            // The last argument is true only for an identifier that starts with "FIO", a public
            // key such as key(wallet), and false for a FIO address such as "payee@evrevia".
            assertTrue(sApp.setFioWalletKeysOnSdk(fioIdentifier, decrypter, fioIdentifier.startsWith("FIO"))
                    .isSuccess());
        }
        // The bridge appends each reply to sReplies, so the last entry is this call's reply, which
        // must echo the request's id.
        function.handle(sReplies::add, decrypter, req);
        assertEquals(req.id, sReplies.get(sReplies.size() - 1).getInt("id"));
        return sReplies.get(sReplies.size() - 1).get("result");
    }

    /**
     * The wallet's FIO public key serves both as the address asked about and as the identifier
     * whose keys are set on the SDK.
     */
    private static JSONObject requests(Wallet wallet) throws Exception {
        return (JSONObject) call(wallet, "getFioRequests", new JSONObject().put("public_address", key(wallet)),
                key(wallet), DAppBrowser.getInstance()::handleGetFioRequests);
    }

    /**
     * Always asks from payee@evrevia to payer@evrevia in ETH, with the payee's Ethereum receive
     * address as the one to pay.
     */
    private static Object requestFunds(Wallet payee, String amount, String memo) throws Exception {
        return call(payee, "requestFunds", new JSONObject().put("payeeFioAddress", "payee@evrevia")
                        .put("payeeTokenPublicAddress", account(payee, EthereumMain.get()).getReceiveAddress())
                        .put("payerFioAddress", "payer@evrevia").put("amount", amount).put("memo", memo)
                        .put("chainCode", "ETH").put("tokenCode", "ETH"), "payee@evrevia",
                DAppBrowser.getInstance()::handleRequestFunds);
    }

    /**
     * Maps both Ethereum addresses, pays one request with an OBT record, rejects a second and
     * unmaps the payee's address.
     */
    @Test
    public void aFundsRequestIsPaidWithItsObtRecordAnotherRejectedAndAnAddressUnmapped() throws Exception {
        FioMain fio = FioMain.get();
        EthereumMain eth = EthereumMain.get();
        Wallet payee = wallet("fold jaguar ice belt cradle teach giraffe depend blade test arctic flock", fio, eth);
        Wallet payer = wallet("box click album panther zone mimic gym large lyrics bleak carry violin", fio, eth);
        for (Wallet wallet : List.of(payee, payer)) {
            String name = wallet == payee ? "payee@evrevia" : "payer@evrevia";
            sChain.registerAddress(name, key(wallet));
            // 5 FIO cover the fees: the payee pays 0.6 (addaddress) + 2 × 0.8 (newfundsreq) + 0.6
            // (remaddress) = 2.8 FIO, the payer 0.6 + 0.8 (recordobt) + 0.4 (rejectfndreq) = 1.8
            // FIO.
            sChain.fund(key(wallet), 5_000_000_000L);
            sync(account(wallet, fio), account(wallet, eth));
            // each maps its Ethereum address to its FIO address
            assertEquals("Success", call(wallet, "addAddressesOnFio", new JSONArray().put(new JSONObject()
                    .put("fio_address", name).put("chain_code", "ETH").put("token_code", "ETH")
                    .put("public_address", account(wallet, eth).getReceiveAddress()).put("newState", true)),
                    name, DAppBrowser.getInstance()::handleAddAddressesOnFio));
        }
        // No identifier is given, so no keys are set on the SDK for this call.
        String receivable = call(payee, "getCoinAccountsForFioRequest", new JSONObject().put("public_address",
                key(payee)), null, (bridge, decrypter, req) -> DAppBrowser.getInstance()
                .getCoinAccountsForFioRequest(bridge, req)).toString();
        // The payee's mapped Ethereum address is listed under the key ETH_payee@evrevia.
        assertTrue(receivable.contains("\"ETH_payee@evrevia\"")
                && receivable.contains(account(payee, eth).getReceiveAddress().toString()));
        // Gives the payer one ETH to pay the 0.25 ETH request from.
        sEthereum.fund(account(payer, eth).getReceiveAddress().toString(), eth.oneCoin().getBigInt());

        // the payee asks, the payer reads the request and pays it
        assertEquals("Success", requestFunds(payee, "0.25", "lunch"));
        // The pending list holds only requests still in the requested state, so the first one is
        // at index 0.
        JSONObject pending = requests(payer).getJSONArray("pendingRequests").getJSONObject(0);
        assertEquals(List.of("0.25", "lunch", "requested"), List.of(pending.getString("amount"),
                pending.getString("memo"), pending.getString("status")));
        AppTransaction payment = DAppBrowser.getInstance().getAppTransactionFromFioRequest(new DAppBrowser.Request(
                SERVICES, new JSONObject().put("id", 9).put("fn", "approveFioRequest").put("data", pending)))
                .getResult();
        assertTrue(payment.prepareTransaction().isSuccess());
        AppResult<?> paid = payment.broadcastTransaction(decrypter(payer));
        assertTrue(paid.getErrorMessage(), paid.isSuccess());
        // Waits for the payee's Ethereum account to see the 0.25 ETH arrive.
        await("the payment", () -> account(payee, eth).getBalance().equals(eth.value("0.25")));
        // The chain numbers requests from 1 in order of creation, and the first test made none, so
        // this first request's record carries "1".
        assertEquals("1", sChain.obtRecords().get(0).getString("fio_request_id"));

        // a second request rejected; the payee sees the first paid and the second rejected
        assertEquals("Success", requestFunds(payee, "0.5", "dinner"));
        // The first request is now sent_to_blockchain and no longer pending, so index 0 is the
        // second request.
        JSONObject second = requests(payer).getJSONArray("pendingRequests").getJSONObject(0);
        assertEquals("dinner", second.getString("memo"));
        assertEquals("Success", call(payer, "rejectFioRequest", new JSONObject().put("payerFioAddress",
                "payer@evrevia").put("fio_request_id", second.get("fio_request_id")), "payer@evrevia",
                DAppBrowser.getInstance()::handleRejectFioRequest));
        // Sent requests come back in order of creation, the paid one first.
        JSONArray sent = requests(payee).getJSONArray("sentRequests");
        assertEquals(List.of("sent_to_blockchain", "rejected"), List.of(sent.getJSONObject(0).getString("status"),
                sent.getJSONObject(1).getString("status")));

        // the payee deselects its Ethereum address: it is removed from the FIO address
        assertEquals("Success", call(payee, "addAddressesOnFio", new JSONArray().put(new JSONObject()
                .put("fio_address", "payee@evrevia").put("chain_code", "ETH").put("token_code", "ETH")
                .put("public_address", account(payee, eth).getReceiveAddress()).put("newState", false)
                .put("currentState", true)), "payee@evrevia", DAppBrowser.getInstance()::handleAddAddressesOnFio));
        // Once removed, the payee's Ethereum address is no longer offered under ETH_payee@evrevia.
        assertFalse(call(payee, "getCoinAccountsForFioRequest", new JSONObject().put("public_address", key(payee)),
                null, (bridge, decrypter, req) -> DAppBrowser.getInstance().getCoinAccountsForFioRequest(bridge, req))
                .toString().contains("\"ETH_payee@evrevia\""));
    }
}
