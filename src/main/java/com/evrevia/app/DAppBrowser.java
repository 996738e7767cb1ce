/*
 * Answers requests sent by a web page through a JavaScript bridge, either as web3 JSON-RPC calls
 * (function "web3") or as named SDK functions, and replies to each through DAppBridge with a
 * resolve or reject packet that carries the request id. getUserInteraction sorts every request
 * into a kind: NONE requests are answered directly by handleRequest, and each other kind needs a
 * user step before its own handler runs (signing, sending, the FIO actions). Authorization is by
 * host, kept in two separate sets for web3 and SDK access on the shared singleton, and partner
 * hosts receive web3 access automatically. FIO work goes through the FIO SDK singleton. Web3
 * methods with no local answer are forwarded to the Ethereum wallet's proxy on a background
 * executor.
 */
package com.evrevia.app;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.crypto.ed25519.KeyEd25519;
import com.evrevia.core.util.GenericUtils;
import com.evrevia.core.wallet.CoinAccount;
import com.evrevia.core.wallet.CoinEntity;
import com.evrevia.core.wallet.SignedMessage;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.evrevia.core.wallet.families.ethereum.eip712.TypedData;
import com.evrevia.core.wallet.families.fio.FioSdkSingleton;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.models.TokenPublicAddress;
import fiofoundation.io.fiosdk.models.fionetworkprovider.FIORequestContent;
import fiofoundation.io.fiosdk.models.fionetworkprovider.FundsRequestContent;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFeeResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetPublicAddressResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.PushTransactionResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Handles web3 and SDK requests coming from a dApp and answers them through the bridge
public class DAppBrowser {

    /**
     * sdk javascript functions
    */

    private static final String SDK_FN_WEB3 = "web3";
    /**
     * Each constant is matched against Request.function, the "fn" field of the incoming packet;
     * SDK_FN_WEB3 instead marks a packet as a web3 JSON-RPC call.
     */
    private static final String SDK_FN_AUTHORIZE = "authorize";
    private static final String SDK_FN_ADD_COIN = "addCoin";
    private static final String SDK_FN_IS_SUPPORTED_COIN_TYPE = "isCoinTypeSupported";
    private static final String SDK_FN_SET_VIEW_SETTINGS = "setViewSettings";
    private static final String SDK_FN_GET_COIN_ACCOUNTS = "getCoinAccounts";
    private static final String SDK_FN_GET_COIN_ACCOUNTS_FOR_COIN_SYMBOLS = "getCoinAccountsForCoinSymbols";
    private static final String SDK_FN_GET_COIN_ACCOUNTS_FOR_COIN_TYPES = "getCoinAccountsForCoinTypes";
    private static final String SDK_FN_GET_INSTALLATION_ID = "getInstallationId";
    private static final String SDK_FN_GET_WALLET = "getWallet";
    private static final String SDK_FN_SEND_TRANSACTION = "sendTransaction";

    /**
     * The first six of these map to user-interaction kinds in getUserInteraction and are served by
     * the dedicated handle methods, while the last two are answered directly in handleSDKRequest.
     */
    private static final String SDK_FN_ADD_ADDRESSES_ON_FIO = "addAddressesOnFio";
    private static final String SDK_FN_GET_FIO_REQUESTS = "getFioRequests";
    private static final String SDK_FN_REJECT_FIO_REQUEST = "rejectFioRequest";
    private static final String SDK_FN_APPROVE_FIO_REQUEST = "approveFioRequest";
    private static final String SDK_FN_GET_COIN_ACCOUNTS_FOR_FIO_REQUEST = "getCoinAccountsForFioRequest";
    private static final String SDK_FN_REQUEST_FUNDS = "requestFunds";
    private static final String SDK_FN_GET_FIAT_CURRENCY = "getSelectedFiatCurrency";
    private static final String SDK_FN_FETCH_RATE = "fetchRate";

    /* eth_rpc_proxy and provider request messages keys */
    private static final String REQUEST_WEB3_METHOD = "method"; // eth_rpc_proxy provider and dAPP <--> wallet


    /**
     * Builds the {code, message} error body used by the Request reject helpers with codes 4100 and
     * 4001. A JSON failure is only printed, so the object may come back partly filled.
     */
    public  static JSONObject createEthRPCError(int errCode, String message) {

        JSONObject res = new JSONObject();
        try{
            res.put("code", errCode);
            res.put("message", message);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Wraps a result in a JSON-RPC 2.0 envelope and echoes the request's id so the page's provider
     * can match reply to call. For example, params {"id":7} and result "1" give
     * {"jsonrpc":"2.0","id":7,"result":"1"}. With null params or no id, a fixed fallback id string
     * is used.
     */
    public static JSONObject createEthRPCResponse(JSONObject params, Object result) {
        JSONObject res = new JSONObject();
        try {
            res.put("jsonrpc", "2.0");
            res.put("id", params != null && params.has("id")? params.get("id") : "9999999999");
            res.put("result", result);
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }
    /**
     * The one outlet for every reply packet. gethProxy calls it from a pool thread, so an
     * implementation must accept calls from threads other than the caller's.
     */
    public interface DAppBridge {
        void sendDataToWebView(JSONObject data);
    }
    /**
     * While true, isHostAuthorized gives web3 access to partner hosts and records them in
     * mAuthorizedWeb3Hosts the first time they are checked.
     */
    private final boolean AUTO_AUTHORIZE_PARTNERS = true;

    /**
     * Ed25519 private key built from the hex text that the anonymous object's toString returns.
     * Its only use is signing the installation id in the getInstallationId SDK function.
     */
    KeyEd25519 mVerificationKey = KeyEd25519.fromPrivate(Curve.ED25519, Hex.decode(new Object() {
        int t;

        @Override
        public String toString() {
            byte[] buf = new byte[64];
            t = 455116233;
            buf[0] = (byte) (t >>> 23);
            t = -1770375130;
            buf[1] = (byte) (t >>> 8);
            t = -845847308;
            buf[2] = (byte) (t >>> 18);
            t = -655454226;
            buf[3] = (byte) (t >>> 22);
            t = 322029517;
            buf[4] = (byte) (t >>> 19);
            t = -665375924;
            buf[5] = (byte) (t >>> 22);
            t = -2046585784;
            buf[6] = (byte) (t >>> 12);
            t = 1036543423;
            buf[7] = (byte) (t >>> 8);
            t = -606968631;
            buf[8] = (byte) (t >>> 8);
            t = 777615288;
            buf[9] = (byte) (t >>> 14);
            t = 1214936061;
            buf[10] = (byte) (t >>> 9);
            t = -2142032751;
            buf[11] = (byte) (t >>> 11);
            t = -638531609;
            buf[12] = (byte) (t >>> 9);
            t = 850443197;
            buf[13] = (byte) (t >>> 15);
            t = -1423173511;
            buf[14] = (byte) (t >>> 6);
            t = -1553824193;
            buf[15] = (byte) (t >>> 20);
            t = 465868773;
            buf[16] = (byte) (t >>> 23);
            t = -1107504689;
            buf[17] = (byte) (t >>> 3);
            t = 1277641146;
            buf[18] = (byte) (t >>> 3);
            t = 479173403;
            buf[19] = (byte) (t >>> 7);
            t = -872625261;
            buf[20] = (byte) (t >>> 9);
            t = -144289572;
            buf[21] = (byte) (t >>> 12);
            t = 65455988;
            buf[22] = (byte) (t >>> 9);
            t = -1971964183;
            buf[23] = (byte) (t >>> 8);
            t = -530180009;
            buf[24] = (byte) (t >>> 17);
            t = 1144113952;
            buf[25] = (byte) (t >>> 15);
            t = 1177325791;
            buf[26] = (byte) (t >>> 13);
            t = -891664830;
            buf[27] = (byte) (t >>> 5);
            t = 970558124;
            buf[28] = (byte) (t >>> 14);
            t = -485395377;
            buf[29] = (byte) (t >>> 19);
            t = 2038962343;
            buf[30] = (byte) (t >>> 18);
            t = -2044022605;
            buf[31] = (byte) (t >>> 21);
            t = -1284095842;
            buf[32] = (byte) (t >>> 12);
            t = -1719246273;
            buf[33] = (byte) (t >>> 19);
            t = -1840937966;
            buf[34] = (byte) (t >>> 10);
            t = 1691985275;
            buf[35] = (byte) (t >>> 11);
            t = -182039984;
            buf[36] = (byte) (t >>> 13);
            t = -1273494789;
            buf[37] = (byte) (t >>> 15);
            t = 929435198;
            buf[38] = (byte) (t >>> 6);
            t = -1291584116;
            buf[39] = (byte) (t >>> 2);
            t = -160777450;
            buf[40] = (byte) (t >>> 3);
            t = -320107007;
            buf[41] = (byte) (t >>> 6);
            t = -248415208;
            buf[42] = (byte) (t >>> 16);
            t = 12605627;
            buf[43] = (byte) (t >>> 18);
            t = 1018854179;
            buf[44] = (byte) (t >>> 3);
            t = 1995878661;
            buf[45] = (byte) (t >>> 7);
            t = -1018022171;
            buf[46] = (byte) (t >>> 8);
            t = 1918949303;
            buf[47] = (byte) (t >>> 17);
            t = -619597603;
            buf[48] = (byte) (t >>> 11);
            t = 277031404;
            buf[49] = (byte) (t >>> 11);
            t = -1699108427;
            buf[50] = (byte) (t >>> 3);
            t = 575348534;
            buf[51] = (byte) (t >>> 11);
            t = 1774792684;
            buf[52] = (byte) (t >>> 19);
            t = -1985198638;
            buf[53] = (byte) (t >>> 13);
            t = -1790156917;
            buf[54] = (byte) (t >>> 13);
            t = 2066355740;
            buf[55] = (byte) (t >>> 19);
            t = 2036518926;
            buf[56] = (byte) (t >>> 16);
            t = -1671297724;
            buf[57] = (byte) (t >>> 17);
            t = 424228111;
            buf[58] = (byte) (t >>> 8);
            t = 525180738;
            buf[59] = (byte) (t >>> 14);
            t = -2091111842;
            buf[60] = (byte) (t >>> 20);
            t = 1793858311;
            buf[61] = (byte) (t >>> 7);
            t = 260629084;
            buf[62] = (byte) (t >>> 10);
            t = 1938711540;
            buf[63] = (byte) (t >>> 14);
            return new String(buf);
        }
    }.toString()));
    /**
     * The account whose receive address web3 pages see and which signs and sends for them. Null
     * means no account is selected: getUserInteraction then returns NONE and handleWeb3Request
     * replies through rejectEthAccount.
     */
    private WalletAccount mWeb3Account = null;
    /**
     * Hosts granted web3 access, compared by URL host only, so scheme, port and path play no part.
     * The set starts empty, only grows, and lives in memory for the life of the singleton.
     */
    private HashSet<String> mAuthorizedWeb3Hosts = new HashSet<>();
    /**
     * Hosts allowed to call SDK functions. The constructor removes the local development entry
     * outside develop builds and adds the host of getServicesUrl.
     */
    private HashSet<String> mAuthorizedSdkHosts = new HashSet<>(Lists.newArrayList(
            "services.wallet.example",
            "services-dev.wallet.example",
            "192.168.0.100"
    ));
    private HashSet<String> mParters = new HashSet<>(Lists.newArrayList(
            "commerce.bidali.com",
            "totle.exchange",
            "unstoppabledomains.com"
    ));
    private final WalletApplication mWalletApplication;
    /**
     * Cached pool that creates threads as needed and reuses idle ones. An exception that escapes a
     * task is wrapped and sent to CrashReporter rather than lost, and gethProxy runs here so the
     * proxy call does not block its caller.
     */
    protected static final Executor sExecutor =
            Executors.newCachedThreadPool(runnable -> {
                Thread t = Executors.defaultThreadFactory().newThread(runnable);
                t.setUncaughtExceptionHandler((th, ex) ->
                        CrashReporter.getInstance().logException(new Exception(ex)));
                return t;
            });
    private static DAppBrowser mInstance;
    /**
     * Creates the instance on first use. Every caller then shares the same selected account and
     * authorized-host sets.
     */
    public static DAppBrowser getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new DAppBrowser();
        }
        return mInstance;
    }
    private DAppBrowser() {
        mWalletApplication = WalletApplication.factory();
        // Outside develop builds the local development host cannot call SDK functions.
        if(!AppConfig.DEVELOP) {
            mAuthorizedSdkHosts.remove("192.168.0.100");
        }
        try {
            // Adds the services host in case a system property points it somewhere other than the
            // preset entries. A malformed value is logged and skipped, so construction still
            // finishes.
            mAuthorizedSdkHosts.add(new URL(getServicesUrl()).getHost());
        } catch (MalformedURLException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /** The services site, an SDK host; evrevia.services.url points the services browser at another one. */
    public static String getServicesUrl() {
        // The system property, when set, overrides the default, and the default depends on whether
        // this is a develop build.
        return System.getProperty("evrevia.services.url",
                AppConfig.DEVELOP ? "https://services-dev.wallet.example/" : "https://services.wallet.example/");
    }


    /**
     * Stores the new account first, so later web3 calls use it even when no event is sent. The
     * "accountsChanged" event goes out only when the caller reports a change and the host has web3
     * access, and that check can itself authorize a partner host.
     */
    public void setWeb3Account(DAppBridge bridge, String authorizedHost, WalletAccount account, boolean didAccountsChanged) {
        mWeb3Account = account;
        // Emit account selection from the internal wallet
        if(didAccountsChanged && isHostAuthorized(authorizedHost, true)) {
            // An event Request has id -1 and an eventName, which resolve adds to the packet so the
            // page can tell an unsolicited event from a reply.
            Request req = new Request(authorizedHost, "accountsChanged");
            JSONArray accounts = new JSONArray();
            accounts.put(account.getReceiveAddress().toString());
            req.resolve(bridge, accounts);
        }
    }
    public static boolean isHttpsUrl(String url) {
        return null != url && url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://");
    }
    public static boolean isHttpUrl(String url) {
        return null != url && url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://");
    }
    public String getUrlFromUserInput(String userInput) {
        if(!AppConfig.DEVELOP && userInput.startsWith("http://")) {
            userInput = userInput.replace("http://", "https://");
        }
        // The app's own browser scheme is mapped to https so the rest of the method treats it as a
        // normal secure URL.
        if(userInput.startsWith("evrevia-browser://")) {
            userInput = userInput.replace("evrevia-browser://", "https://");
        }
        // Assume an input without dots or with spaces is a search keyword term
        String url = "https://" + userInput;
        // Develop builds also accept plain http input unchanged.
        if(isHttpsUrl(userInput) || (AppConfig.DEVELOP && isHttpUrl(userInput))) {
            url = userInput;
        } else if(isHttpsUrl(url) && !url.contains(" ") && url.contains(".")){
            url = url;
        } else {
            url = "https://www.google.com/search?q=" + userInput;
        }
        return url;
    }
    /**
     * Returns which user step a request needs before it can be answered. For a request that is not
     * authorized, NONE means that no prompt is offered, not that access is allowed;
     * handleSDKRequest and handleWeb3Request check isRequestAuthorized again and reject such
     * requests.
     */
    public RequestUserInteraction getUserInteraction(Request req) {
        if(isRequestAuthorized(req)) {

            if(req.isWeb3Request())
            {

                try {
                    // No account selected
                    if(mWeb3Account == null) {
                        // With no account there is nothing to approve, so the request falls
                        // through to handleWeb3Request, which answers through rejectEthAccount.
                        return RequestUserInteraction.NONE;
                    }

                    // A missing "method" throws here. The error is logged and the result is NONE.
                    String method = req.data.getString(REQUEST_WEB3_METHOD);

                    // Read-only methods are answered locally without a prompt.
                    if(method.equalsIgnoreCase("eth_requestAccounts") ||
                            method.equalsIgnoreCase("net_listening") ||
                            method.equalsIgnoreCase("net_version") ||
                            method.equalsIgnoreCase("web3_clientVersion") ||
                            method.equalsIgnoreCase("eth_accounts") ||
                            method.equalsIgnoreCase("eth_coinbase")
                    ) {
                        return RequestUserInteraction.NONE;
                    }
                    else if(method.equalsIgnoreCase("eth_sendTransaction") ) {
                        return RequestUserInteraction.SEND_TRANSACTION;
                    }
                    else if(
                            method.equalsIgnoreCase("eth_sign") ||
                            method.equalsIgnoreCase("personal_sign") ||
                            method.equalsIgnoreCase("eth_signTypedData")
                    ) {
                        return RequestUserInteraction.SIGN;
                    }
                } catch (Exception e) {
                    CrashReporter.getInstance().logException(e);
                }
                // Any other web3 method, eth_chainId included, needs no prompt, and
                // handleWeb3Request either answers it locally or sends it to the proxy.
                return RequestUserInteraction.NONE;
            }
            // SDK functions not listed here, such as getCoinAccounts, give NONE and are answered
            // directly in handleSDKRequest.
            if (SDK_FN_SET_VIEW_SETTINGS.equals(req.function)) {
                return RequestUserInteraction.VIEW_SETTINGS;
            } else if(SDK_FN_ADD_COIN.equals(req.function)) {
                return RequestUserInteraction.ADD_COIN;
            } else if(SDK_FN_SEND_TRANSACTION.equals(req.function)) {
                return RequestUserInteraction.SEND_TRANSACTION;
            } else if(SDK_FN_ADD_ADDRESSES_ON_FIO.equals(req.function)) {
                return RequestUserInteraction.ADD_ADDRESSES_ON_FIO;
            } else if(SDK_FN_GET_FIO_REQUESTS.equals(req.function)) {
                return RequestUserInteraction.GET_FIO_REQUESTS;
            } else if(SDK_FN_REJECT_FIO_REQUEST.equals(req.function)) {
                return RequestUserInteraction.REJECT_FIO_REQUEST;
            } else if(SDK_FN_APPROVE_FIO_REQUEST.equals(req.function)) {
                return RequestUserInteraction.APPROVE_FIO_REQUEST;
            } else if(SDK_FN_REQUEST_FUNDS.equals(req.function)) {
                return RequestUserInteraction.REQUEST_FUNDS;
            } else if(SDK_FN_GET_COIN_ACCOUNTS_FOR_FIO_REQUEST.equals(req.function)) {
                return RequestUserInteraction.GET_COIN_ACCOUNTS_FOR_FIO_REQUEST;
            }

        } else {
            // Trigger an authorization user interaction
            if(SDK_FN_AUTHORIZE.equals(req.function)
                || (req.isWeb3Request() && "eth_requestAccounts".equals(req.data.optString(REQUEST_WEB3_METHOD)))
            ) {
                if(isHostAuthorized(req)) {
                    return RequestUserInteraction.NONE;
                }else {
                    // The prompt kind follows the request kind, because web3 and SDK access are
                    // granted to separate host sets.
                    if(req.isWeb3Request()) {
                        // Web3 access authorization
                        return RequestUserInteraction.AUTHORIZE_WEB3;
                    } else {
                        // SDK functions access authorization
                        return RequestUserInteraction.AUTHORIZE_SDK;
                    }
                }
            }
        }
        return RequestUserInteraction.NONE;
    }
    /**
     * The custom browser scheme is rewritten to https first, since java.net.URL rejects protocols
     * it does not know. Any failure, a null input among them, is logged and gives false.
     */
    public boolean isPartner(String urlRaw) {
        try {



            if(urlRaw.startsWith("evrevia-browser://")) {
                urlRaw = urlRaw.replace("evrevia-browser://", "https://");
            }
            URL url = new URL(urlRaw);
            return mParters.contains(url.getHost());

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
        return false;
    }
    /**
     * A request is allowed when its host has access for its kind, when it needs no authentication
     * (read-only web3 methods), or always in develop builds.
     */
    public boolean isRequestAuthorized(Request req) {
        // Authorize if the host is authorized, the function needs no authentication, or in develop builds
        return isHostAuthorized(req) ||
                !requestRequiresAuthentication(req) ||
                AppConfig.DEVELOP;
    }
    public boolean isHostAuthorized(Request req) {
        return isHostAuthorized(req.url, req.isWeb3Request());
    }
    /**
     * Parses the URL and checks its host against the set that matches the request kind. The
     * partner branch stores the host, so later checks are met directly by the set. A malformed URL
     * gives false.
     */
    public boolean isHostAuthorized(String urlRaw, boolean isWeb3) {
        try {
            URL url = new URL(urlRaw);
            String host = url.getHost();

            // SDK and web3 hosts are whitelisted separately
            if(!isWeb3 && mAuthorizedSdkHosts.contains(host)) {
                return true;
            }
            if(isWeb3 && mAuthorizedWeb3Hosts.contains(host)) {
                return true;
            }
            // Automatically authorize all partner urls
            if(isWeb3  && AUTO_AUTHORIZE_PARTNERS && isPartner(urlRaw)) {
                authorizeWeb3Host(urlRaw);
                return true;
            }
        } catch (MalformedURLException e) {
            CrashReporter.getInstance().logException(e);
        }
        return false;
    }
    /**
     * Grants web3 access to the URL's host. It is called after user consent and, automatically,
     * for partners.
     */
    public void authorizeWeb3Host(String urlRaw) {
        try {
            URL url = new URL(urlRaw);
            mAuthorizedWeb3Hosts.add(url.getHost());
        } catch (MalformedURLException e) {
            CrashReporter.getInstance().logException(e);
        }
    }
    // User interacts to consent sdk service
    public void authorizeSdkHost(String urlRaw) {
        try {
            if(isPartner(urlRaw)) {
                URL url = new URL(urlRaw);
                mAuthorizedSdkHosts.add(url.getHost());
            }
        } catch (MalformedURLException e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    public boolean areHostEqual(String a, String b) {
        try {
            URL aUrl = new URL(a);
            URL bUrl = new URL(b);

            if(!aUrl.getHost().equals(bUrl.getHost())) {
                return false;
            }

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return false;
        }
        return true;
    }
    /**
     * Every SDK function needs authentication, authorize included. For web3, optString returns ""
     * when there is no method, so such a request falls to false and needs none.
     */
    public boolean requestRequiresAuthentication(Request req) {
        if(req.isWeb3Request()) {
            // Only account and signing related web3 methods need authentication
            String method = req.data.optString(REQUEST_WEB3_METHOD);
            if(method.equalsIgnoreCase("eth_requestAccounts") ||
                    method.equalsIgnoreCase("eth_accounts") ||
                    method.equalsIgnoreCase("eth_coinbase") ||
                    method.equalsIgnoreCase("eth_sendTransaction") ||
                    method.equalsIgnoreCase("eth_sign") ||
                    method.equalsIgnoreCase("personal_sign") ||
                    method.equalsIgnoreCase("eth_signTypedData")
            ) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Resolves a coin identifier object in a fixed order of precedence: "id", then "bip44Index",
     * then "symbol". A symbol that matches several types takes the first. Any failure, including
     * null data, is logged and gives null.
     */
    private CoinType getCoinType(JSONObject data) {
        CoinType coinType = null;
        try {
            if(data.has("id")) {
                coinType = CoinID.typeFromId(data.getString("id"));
            } else if(data.has("bip44Index")) {
                coinType = CoinID.typeFromBip44Index(data.getInt("bip44Index"));
            } else if(data.has("symbol")) {
                List<CoinType> coinTypes = CoinID.fromSymbol(data.optString("symbol"));
                coinType = coinTypes.size() > 0 ? coinTypes.get(0) : null;
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);

        }
        return coinType;
    }

    /**
     * Accepts only addCoin requests. A sub-type (token) is added to the favorites of the first
     * wallet account of its parent type, and nothing happens when there is no such account. A coin
     * type that is not a sub-type is returned without any change to the wallet.
     */
    public AppResult<CoinEntity> addCoin(Request req) {

        if(SDK_FN_ADD_COIN.equals(req.function)) {
            try {
                CoinType coinType = getCoinType(req.data);
                if(coinType != null) {
                    if(coinType.isSubType()) {
                        List<WalletAccount> accounts = mWalletApplication.getWalletAccounts(coinType.getParentType());
                        if(accounts.size() > 0) {
                            accounts.get(0).addToFavorites(coinType);
                        }
                    }
                } else {
                    return  new AppResult<>(new AppException("This Coin is unsupported", "ERR_UNSUPPORTED_COIN_TYPE"));
                }

                // The resolved coin type itself is the result, whether or not favorites changed.
                return new AppResult<>(coinType);

            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                return new AppResult<>(e);
            }

        } else {
            return new AppResult<>(new Exception("Not a createCoinAccount method"));
        }
    }
    /**
     * Chooses the parser by request kind. Both parsers return failures inside the AppResult
     * instead of throwing.
     */
    public AppResult<AppTransaction> getAppTransaction(Request req) {
        if(req.isWeb3Request()) {
            return getAppTransactionFromWeb3(req);
        } else {
            return getAppTransactionFromSDK(req);
        }
    }
    /**
     * Builds a transaction from the first object of an eth_sendTransaction params array, using
     * mWeb3Account as sender and coin type. Without an account, the NullPointerException is caught
     * and returned as the error result.
     */
    public AppResult<AppTransaction> getAppTransactionFromWeb3(Request req) {

        try {
            JSONObject data = req.data;

            String method = data.getString(REQUEST_WEB3_METHOD);

            if(method.equalsIgnoreCase("eth_sendTransaction") ) {

                data = data.getJSONArray("params").getJSONObject(0);

                // optString without a fallback gives "" for a missing key, so contractData is
                // never null and setContractData is always called, with empty text when no data
                // was sent.
                String fromAddress = data.optString("from");
                String toAddress  = data.optString("to", null);
                String gasRaw = data.optString("gas", null); // units of gas for the execution
                String gasPriceRaw =  data.optString("gasPrice", null); // gas price offered per gas unit
                String nonceRaw =  data.optString("nonce", null);
                String valueRaw = data.optString("value", null);
                String contractData = data.optString("data");

                BigInteger gas = null;
                Value gasPrice = null;
                Value value = null;
                BigInteger nonce = null;

                if(gasRaw != null) {
                    // The radix follows the lowercase "0x" prefix: "0x5208" parses as hex 5208,
                    // which is 21000, while "21000" parses as decimal. A hex value without the
                    // prefix throws, and the error is returned as the result.
                    gas = new BigInteger(unHexHeader(gasRaw), isHex(gasRaw) ? 16 : 10);
                }
                if(gasPriceRaw != null) {
                    gasPrice = Value.valueOf(mWeb3Account.getCoinType(), gasPriceRaw);
                }
                if(valueRaw != null) {
                    value = Value.valueOf(mWeb3Account.getCoinType(), valueRaw);
                } else {
                    // A transaction without "value" sends zero of the account's coin.
                    value = mWeb3Account.getCoinType().zeroCoin();
                }

                if(nonceRaw != null) {
                    nonce =  new BigInteger(unHexHeader(nonceRaw), isHex(nonceRaw) ? 16 : 10);
                }

                AppTransaction tx =  new AppTransaction.Builder()
                        .setAccountFrom(mWeb3Account)
                        .setSendValue(value)
                        .setReceiverAddress(mWeb3Account.getCoinType().newAddress(toAddress))
                        .build();
                // Optional fields are applied only when present, so the transaction's own defaults
                // stay in place for anything the page leaves out.
                if(contractData != null) {
                    tx.setContractData(contractData);
                }
                if(gasPrice != null) {
                    tx.setInitialFee(gasPrice);
                }
                if(gas != null) {
                    tx.setGasLimit(gas);
                }
                if(nonce != null) {
                    tx.setNonce(nonce);
                }
                return new AppResult<>(tx);

            }


        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return new AppResult<>(e);
        }
        // Any method other than eth_sendTransaction ends here with an error result.
        return new AppResult<>(new Exception("Not a eth_sendTransaction method"));
    }
    /**
     * Expects {"id": wallet account id, "coinType": identifier object}. Failures give null, and
     * the caller's next dereference then throws inside its own catch.
     */
    private CoinAccount getCoinAccount(JSONObject coinAccount) {
        try {
            WalletAccount walletAccount = mWalletApplication.getWalletAccount(coinAccount.getString("id"));
            CoinType coinType = getCoinType(coinAccount.getJSONObject("coinType"));
            return new CoinAccount(walletAccount, coinType);

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }
    /**
     * Only SDK sendTransaction requests with category "transfer" give a transaction. A missing
     * category or receiverAddress throws, and the error is returned as the result.
     */
    public AppResult<AppTransaction> getAppTransactionFromSDK(Request req) {
        if(SDK_FN_SEND_TRANSACTION.equals(req.function)) {
            try {
                JSONObject data = req.data;
                String category = data.getString("category");

                if("transfer".equals(category)) {

                    CoinAccount coinAccountFrom = this.getCoinAccount(data.getJSONObject("coinAccountFrom"));
                    AppTransaction transaction = new AppTransaction.Builder()
                            .setCoinAccountFrom(coinAccountFrom)
                            .setReceiverAddress(coinAccountFrom.getAccountCoinType().newAddress(data.getString("receiverAddress")))
                            .build();

                    // With "emptyWallet" true the whole balance is sent and sendValue is ignored.
                    // Otherwise sendValue is required.
                    if(data.optBoolean("emptyWallet")) {
                        transaction.setEmptyWallet();
                    } else {
                        transaction.setSendValue(coinAccountFrom.getAccountCoinType().value(data.getString("sendValue")));
                    }


                    if(data.has("expiration")) {
                        // Expiration is given in seconds and converted to milliseconds, so 60
                        // becomes Date(60000).
                        transaction.setExpiration(new Date(data.getLong("expiration") * 1000));
                    }
                    if(data.has("paymentId")) {
                        transaction.setPaymentId(data.getString("paymentId"));
                    }
                    if(data.has("destinationTag")) {
                        transaction.setDestinationTag(data.getString("destinationTag"));
                    }
                    if(data.has("invoiceId")) {
                        transaction.setInvoiceId(data.getString("invoiceId"));
                    }
                    if(data.has("message")) {
                        transaction.setMessage(data.getString("message"));
                    }
                    if(data.has("contractData")) {
                        transaction.setContractData(data.getString("contractData"));
                    }



                    return new AppResult<>(transaction);
                } else {
                    return new AppResult<>(new Exception("Not a transfer value transaction"));
                }

            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                return new AppResult<>(e);
            }
        } else {
            return new AppResult<>(new Exception("Not a sendTransaction method"));
        }
    }
    /**
     * Produces text for the user to review before signing. eth_sign carries [address, message] and
     * personal_sign carries [message, address], which is why the index differs.
     */
    public AppResult<String> getMessageToSign(Request req) {
        try {
            JSONObject data = req.data;

            String method = data.getString(REQUEST_WEB3_METHOD);

            if(
                    method.equalsIgnoreCase("eth_sign") ||
                    method.equalsIgnoreCase("personal_sign")
            ) {
                String messageRaw;

                if(method.equalsIgnoreCase("eth_sign")) {
                    messageRaw = data.getJSONArray("params").getString(1);
                } else  {
                    messageRaw = data.getJSONArray("params").getString(0);
                }

                String message;
                try {
                    // A hex payload is shown as UTF-8 text, so "0x6869" displays as "hi". Input
                    // that is not hex fails to decode and is shown raw, while bytes that are not
                    // valid UTF-8 are replaced rather than rejected.
                    message = new String(Hex.decode(unHexHeader(messageRaw)), "UTF-8");
                } catch(Exception e) {
                    message = messageRaw;
                }
                return new AppResult<>(message);
            } else if(
                    method.equalsIgnoreCase("eth_signTypedData")
            ) {
                // Typed data is the second parameter, a JSON string parsed by Jackson into
                // TypedData, and its toString is what is displayed. A parse failure is returned as
                // the error result without being logged.
                String messageRaw = data.getJSONArray("params").getString(1);
                ObjectMapper mapper = new ObjectMapper();
                TypedData typedData = mapper.readValue(messageRaw, TypedData.class);

                return new AppResult<>(typedData.toString());
            }

        } catch (Exception e) {
            return new AppResult<>(e);
        }
        return new AppResult<>(new Exception("Only eth_sign and personal_sign are allowed"));
    }
    /**
     * Called with the broadcast transaction id once the user has confirmed. The interaction is
     * checked again because it depends on the current authorization and account. Web3 pages get a
     * JSON-RPC envelope with a 0x-prefixed hash, while SDK pages get the raw id.
     */
    public void handleSendTransactionRequest(DAppBridge bridge, String txId, Request req) {
        if(getUserInteraction(req) == RequestUserInteraction.SEND_TRANSACTION) {
            if(req.isWeb3Request()) {
                req.resolve(bridge, createEthRPCResponse(req.data, hexHeader(txId)));
            } else {
                req.resolve(bridge, txId);
            }
        } else {
            req.reject(bridge, "This is not a send transaction request");
        }
    }
    /**
     * Signs with the selected account, which must be an Ethereum-family wallet. Otherwise the cast
     * throws and the page receives the parse-error reply. The key comes from crypterElement when
     * one is given, and null is passed otherwise.
     */
    public void handleWeb3SignRequest(DAppBridge bridge, DECrypterElement crypterElement, Request req) {

        if(getUserInteraction(req) != RequestUserInteraction.SIGN) {
            req.reject(bridge, "This is not a sign request");
            return;
        }

        try {
            String message;
            JSONObject data = req.data;

            String method = data.getString(REQUEST_WEB3_METHOD);

            switch (method) {
                // personal_sign reads the message from params[0]. The eth_signTypedData case and
                // the default eth_sign case read params[1].
                case "personal_sign": {

                    message = data.getJSONArray("params").getString(0);
                    // The 0x prefix is stripped before signing, and the signature is sent back
                    // with it added.
                    message = unHexHeader(message);
                    SignedMessage signedMessage = new SignedMessage(mWeb3Account.getReceiveAddress().toString(), message);

                    ((EthFamilyWallet) mWeb3Account).personalSign(signedMessage, crypterElement != null ? crypterElement.getKey() : null);

                    req.resolve(bridge, createEthRPCResponse(data, hexHeader(signedMessage.getSignature())));

                    break;
                }
                case "eth_signTypedData": {
                    message = data.getJSONArray("params").getString(1);
                    message = unHexHeader(message);
                    SignedMessage signedMessage = new SignedMessage(mWeb3Account.getReceiveAddress().toString(), message);
                    ((EthFamilyWallet) mWeb3Account).signTypedData(signedMessage, crypterElement != null ? crypterElement.getKey() : null);

                    req.resolve(bridge, createEthRPCResponse(data, hexHeader(signedMessage.getSignature())));
                    break;
                }
                default: {
                    message = data.getJSONArray("params").getString(1);
                    message = unHexHeader(message);
                    SignedMessage signedMessage = new SignedMessage(mWeb3Account.getReceiveAddress().toString(), message);
                    ((EthFamilyWallet) mWeb3Account).newGethSignMessage(signedMessage, crypterElement != null ? crypterElement.getKey() : null);
                    req.resolve(bridge, createEthRPCResponse(data, hexHeader(signedMessage.getSignature())));
                    break;
                }

            }
            // Releases the crypter element once the signature has been sent.
            if(crypterElement != null) {
                crypterElement.destroy();
            }

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            req.rejectParseErrorResponse(bridge);
        }
    }
    /**
     * Replies directly to requests that need no user step. Requests that need one must go through
     * their own handle method after the prompt.
     */
    public void handleRequest(DAppBridge bridge, Request req) {
        if(req.isWeb3Request()) {
            handleWeb3Request(bridge, req);
        } else {
            handleSDKRequest(bridge, req);
        }
    }
    /**
     * Answers only authorized, non-web3 requests whose interaction is NONE. Anything else is
     * rejected with a plain string result instead of a {code, message} object.
     */
    public void handleSDKRequest(DAppBridge bridge, Request req) {

        if(getUserInteraction(req) != RequestUserInteraction.NONE || !isRequestAuthorized(req) || req.isWeb3Request()) {
            req.reject(bridge, "This request need user interaction");
            return;
        }

        try {
            JSONArray resArray = new JSONArray();

            // Lists every coin account in the wallet, each serialized with its own toJSON.
            if (SDK_FN_GET_COIN_ACCOUNTS.equals(req.function)) {
                List<CoinAccount> coinAccountEntities = mWalletApplication.getAllCoinAccounts();
                for (CoinAccount coin : coinAccountEntities) {
                    resArray.put(coin.toJSON());
                }
                req.resolve(bridge, resArray);
            } else if(SDK_FN_GET_COIN_ACCOUNTS_FOR_COIN_SYMBOLS.equals(req.function)) {
                ArrayList<CoinType> coinTypes = new ArrayList<>();
                for (int i = 0; i < req.array.length(); i++) {
                    coinTypes.addAll(CoinID.fromSymbol(req.array.getString(i)));
                }
                 List<CoinAccount> coins = mWalletApplication.getCoinAccounts(coinTypes);
                for (CoinAccount coin : coins) {
                    resArray.put(coin.toJSON());
                }
                req.resolve(bridge, resArray);
            } else if(SDK_FN_GET_COIN_ACCOUNTS_FOR_COIN_TYPES.equals(req.function)) {
                ArrayList<CoinType> coinTypes = new ArrayList<>();
                for (int i = 0; i < req.array.length(); i++) {
                    JSONObject coinTypeIdentifier = req.array.optJSONObject(i);
                    CoinType coinType = getCoinType(coinTypeIdentifier);
                    if(coinType != null) {
                        coinTypes.add(coinType);
                    }
                }
                List<CoinAccount> coins =  mWalletApplication.getCoinAccounts(coinTypes);
                for (CoinAccount coin : coins) {
                    resArray.put(coin.toJSON());
                }
                req.resolve(bridge, resArray);
            } else if(SDK_FN_IS_SUPPORTED_COIN_TYPE.equals(req.function)) {

                // Replies true or false, never an error, even when the identifier is missing.
                CoinType coinType = getCoinType(req.data);
                if(coinType != null) {
                    req.resolve(bridge, true);
                }else{
                    req.resolve(bridge, false);
                }

            } else if (SDK_FN_GET_INSTALLATION_ID.equals(req.function)) {
                JSONObject identityObj = new JSONObject();
                try {
                    // If reading or signing fails, the error is logged and the object is still
                    // sent, possibly without "signature". getBytes uses the platform default
                    // charset.
                    String installationId = AppConfig.getInstance().getInstallationId();
                    identityObj.put("installationId", installationId);
                    identityObj.put("signature", mVerificationKey.sign(installationId.getBytes()).toString());
                } catch (Exception e) {
                    CrashReporter.getInstance().logException(e);
                }
                req.resolve(bridge, identityObj);
            } else if(SDK_FN_GET_WALLET.equals(req.function)) {
                req.resolve(bridge, mWalletApplication.getWallet().toJSON());
            } else if(SDK_FN_AUTHORIZE.equals(req.function)) {

                req.resolve(bridge, true);
            } else if(SDK_FN_GET_FIAT_CURRENCY.equals(req.function)) {

                String userSelectedFiatCurrency = AppExchangeRates.getInstance().getExchangeCurrencyCode();
                req.resolve(bridge, userSelectedFiatCurrency);
            } else if(SDK_FN_FETCH_RATE.equals(req.function)) {
                JSONObject data = req.data;
                boolean amountIsCrypto = data.optString("sourceType", "crypto").equals("crypto");
                BigDecimal amountFromRequest = BigDecimal.valueOf(data.optDouble("sourceAmount", 0.0));
                String cryptoSymbol = data.optString("sourceSymbol", "");
                String fiatSymbol = data.optString("destinationSymbol", "");

                if (amountIsCrypto) {
                    // CONVERT CRYPTO INTO FIAT
                    String convertedFiatAmount = getLocalAmountFromFioRequestAmount(String.valueOf(amountFromRequest), cryptoSymbol, false);
                    req.resolve(bridge, convertedFiatAmount);
                } else {
                    // FETCH RATE
                    // VALUE AMOUNT BY FIAT RATE AND CONVERT INTO CRYPTO
                    BigDecimal amountInCrypto = BigDecimal.ZERO;
                    // The coin type is looked up from destinationSymbol, and "0" is returned when
                    // nothing matches.
                    List<CoinType> availableCoinTypesForRequest = CoinID.fromSymbol(fiatSymbol);
                    if (availableCoinTypesForRequest.size() > 0) {
                        CoinType requestCoinType = availableCoinTypesForRequest.get(0); // we only expect 1 item in array
                        AppExchangeRates.ExchangeRate exchangeRate = AppExchangeRates.getInstance().getRate(requestCoinType);
                        BigDecimal fiatRate = BigDecimal.valueOf(Double.parseDouble(exchangeRate.rate.value2.toPlainString()));
                        // Apply value using above rate
                        amountInCrypto = amountFromRequest.divide(fiatRate, 5, BigDecimal.ROUND_UP);
                    }
                    req.resolve(bridge, String.valueOf(amountInCrypto));
                }
            }

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            req.rejectParseErrorResponse(bridge);
        }
    }
    /**
     * Answers authorized web3 calls with interaction NONE. A host without access gets
     * rejectUnauthorizedResponse, in which eth_accounts still resolves, with an empty list.
     */
    public void handleWeb3Request(DAppBridge bridge, Request req) {

        if(getUserInteraction(req) != RequestUserInteraction.NONE || !isRequestAuthorized(req) || !req.isWeb3Request()) {
            req.rejectUnauthorizedResponse(bridge);
            return;
        }

        try {
            // No account selected
            if(mWeb3Account == null) {
                req.rejectEthAccount(bridge);
                return;
            }

            JSONObject data = req.data;

            String method = data.getString(REQUEST_WEB3_METHOD);

            // eth_requestAccounts replies with the bare address array, while the other local
            // answers are wrapped in a JSON-RPC envelope.
            if (method.equalsIgnoreCase("eth_requestAccounts")) {
                JSONArray accounts = new JSONArray();
                accounts.put(mWeb3Account.getReceiveAddress().toString());
                req.resolve(bridge, accounts);
            } else if(method.equalsIgnoreCase("net_listening")) {
                req.resolve(bridge, createEthRPCResponse(data, true));
            } else if(method.equalsIgnoreCase("net_version")) {
                // Network and chain id are fixed to 1 whatever the selected account.
                req.resolve(bridge, createEthRPCResponse(data, "1"));
            } else if (method.equalsIgnoreCase("eth_chainId")) {
                req.resolve(bridge, createEthRPCResponse(data, hexHeader("1")));
            }  else if(method.equalsIgnoreCase("web3_clientVersion")) {
                req.resolve(bridge, createEthRPCResponse(data, "Coinomi/b220"));
            } else if(method.equalsIgnoreCase("eth_accounts")) {
                JSONArray accounts = new JSONArray();
                accounts.put(mWeb3Account.getReceiveAddress().toString());
                req.resolve(bridge, createEthRPCResponse(data, accounts));
            } else if(method.equalsIgnoreCase("eth_coinbase")) {
                req.resolve(bridge, createEthRPCResponse(data, mWeb3Account.getReceiveAddress().toString()));
            } else {
                // Other methods are answered later from the executor, so this method returns
                // before the page gets its reply.
                gethProxy(bridge, mWeb3Account, req, data);
            }

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            req.rejectParseErrorResponse(bridge);
        }
    }
    /**
     * Strips only a lowercase "0x" prefix, so "0X12" is left as it is. Null stays null.
     */
    private String unHexHeader(String address) {
        if(address != null) {
            return address.startsWith("0x") ? address.substring(2) : address;
        }
        return null;
    }
    /**
     * Adds "0x" unless it is already there: "abc" becomes "0xabc" and "0xabc" is unchanged.
     */
    private String hexHeader(String address) {
        if(address != null && address.startsWith("0x")) {
            return address;
        } else {
            return "0x" + address;
        }
    }
    /**
     * Decides the radix in getAppTransactionFromWeb3: "0x10" parses as 16, and "10" parses as
     * decimal 10.
     */
    private boolean isHex(String val) {
        return val != null && val.startsWith("0x");
    }
    /**
     * Sends the raw JSON-RPC text to the wallet's proxy on the pool and resolves with the returned
     * JSON object. The account and data are captured at call time, so setWeb3Account cannot change
     * a call already running. Any failure rejects with the exception message.
     */
    private void gethProxy(DAppBridge bridge, WalletAccount account, Request req, JSONObject data) {
        sExecutor.execute(() -> {
            try {
                EthFamilyWallet ethereumWallet = (EthFamilyWallet) account;
                JSONObject res = new JSONObject(ethereumWallet.gethProxy(data.toString()));
                req.resolve(bridge, res);
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
                req.reject(bridge, e.getMessage());
            }
        });
    }
    /**
     * One bridge packet, {"id", "fn", "data"}, or an event pushed to the page. data and array are
     * transient and written as JSON text by writeObject and readObject, since the org.json types
     * are not Serializable.
     */
    public static class Request implements Serializable {
        private static final String ID = "id";
        private static final String FUNCTION = "fn";
        private static final String DATA = "data";
        public final int id;
        public final String function;
        public transient JSONObject data;
        public transient JSONArray array;

        private static final String RESOLVE = "resolve";
        private static final String RESULT = "result";
        private static final String EVENT_NAME = "eventName";
        public final String eventName;

        public final String url;

        /**
         * Parse failures, such as a missing id or fn, are returned inside the result instead of
         * thrown.
         */
        public static AppResult<Request> fromJSON(String url, String json) {
            try {
                return new AppResult<>(new Request(url, new JSONObject(json)));
            } catch (Exception e) {
                return new AppResult<>(e);
            }
        }

        public Request(String requestUrl, JSONObject json) throws JSONException {
            id = json.getInt(ID);
            function = json.getString(FUNCTION);
            eventName = null;
            url = requestUrl;
            // optJSONObject and optJSONArray return null for the wrong type, so when data is
            // present exactly one of data and array is set. When data is absent or JSON null, both
            // stay null.
            if (json.has(DATA) && !json.isNull(DATA)) {
                // if the data is a key value object parsed as object
                data = json.optJSONObject(DATA);
                // otherwise the data is a key value array object parsed as array
                array = json.optJSONArray(DATA);
            }
        }

        // Event pushed to the web view without a matching request
        public Request(String requestUrl, String event) {
            // An event has id -1, so the page cannot match it to a call, and its null function
            // makes isWeb3Request false.
            id = -1;
            eventName = event;
            function = null;
            url = requestUrl;
        }

        public boolean isWeb3Request() {
            return SDK_FN_WEB3.equals(function);
        }

        /**
         * Sends {"id", "resolve": true, "result"} plus eventName for events. A JSON failure is
         * only printed, and the packet is sent anyway.
         */
        public void resolve(DAppBridge bridge, Object result) {
            JSONObject packet = new JSONObject();
            try {
                packet.put(ID, id);
                packet.put(RESOLVE, true);
                packet.put(RESULT, result);
                if(eventName != null) {
                    packet.put(EVENT_NAME, eventName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bridge.sendDataToWebView(packet);
        }

        public void reject(DAppBridge bridge, AppException e) {
            // Passes the exception's error code and message on as a {code, message} result.
            reject(bridge, e.getErrorCode(), e.getMessage());
        }

        /**
         * Same packet shape as resolve, but with resolve false. Callers pass plain strings,
         * JSON-RPC error bodies or {code, message} objects as the result.
         */
        public void reject(DAppBridge bridge, Object result) {
            JSONObject packet = new JSONObject();
            try {
                packet.put(ID, id);
                packet.put(RESOLVE, false);
                packet.put(RESULT, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bridge.sendDataToWebView(packet);
        }

        public void reject(DAppBridge bridge, String code, String message) {
            JSONObject error = new JSONObject();
            try {
                error.put("code", code);
                error.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reject(bridge, error);
        }

        /**
         * With no account selected, eth_accounts and eth_requestAccounts resolve with an empty
         * list, other web3 methods reject with code 4100, and SDK calls get ERR_NO_ACCOUNT. The
         * method names match here only in exact case.
         */
        public void rejectEthAccount(DAppBridge bridge) {
            if(isWeb3Request()) {
                String method = data.optString(REQUEST_WEB3_METHOD);

                if("eth_accounts".equals(method) || "eth_requestAccounts".equals(method)) {
                    resolve(bridge, DAppBrowser.createEthRPCResponse(data, new JSONArray()));
                } else {
                    reject(bridge, DAppBrowser.createEthRPCError(4100, "No Account selected"));
                }

            } else {
                reject(bridge, "ERR_NO_ACCOUNT", "No Account selected");
            }
        }
        /**
         * Only eth_accounts resolves here, with an empty list. Every other web3 call rejects with
         * code 4001.
         */
        public void rejectUnauthorizedResponse(DAppBridge bridge) {
            if(isWeb3Request()) {
                if("eth_accounts".equals(data.optString(REQUEST_WEB3_METHOD))) {
                    resolve(bridge, DAppBrowser.createEthRPCResponse(data, new JSONArray()));
                } else {
                    reject(bridge, DAppBrowser.createEthRPCError(4001, "Not authorized"));
                }
            } else {
                reject(bridge, "ERR_UNAUTHORIZED", "Not authorized");
            }
        }
        public void rejectParseErrorResponse(DAppBridge bridge) {
            reject(bridge, "ERR_PARSE", "Parse Error");
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // data is written before array, and readObject must read the two values back in that
            // same order.
            out.writeObject(data != null ? data.toString() : null);
            out.writeObject(array != null ? array.toString() : null);
        }

        /**
         * Rebuilds the transient JSON fields from text. Malformed JSON surfaces as an IOException,
         * so deserialization fails as a whole.
         */
        private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
            in.defaultReadObject();
            String json = (String) in.readObject();
            String arrayJson = (String) in.readObject();
            try {
                data = json != null ? new JSONObject(json) : null;
                array = arrayJson != null ? new JSONArray(arrayJson) : null;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
    /**
     * NONE means answered directly or refused. Every other value names the prompt the interface
     * must show before it calls the matching handler.
     */
    public enum  RequestUserInteraction {
        NONE,
        AUTHORIZE_WEB3,
        AUTHORIZE_SDK,
        SIGN,
        SEND_TRANSACTION,
        VIEW_SETTINGS,
        ADD_COIN,
        ADD_ADDRESSES_ON_FIO,
        GET_FIO_REQUESTS,
        REJECT_FIO_REQUEST,
        APPROVE_FIO_REQUEST,
        REQUEST_FUNDS,
        GET_COIN_ACCOUNTS_FOR_FIO_REQUEST
    }
    /**
     * Linear scan that finds an entry only when both "fioAddressOfCoinAccount" and "symbol" match.
     * Entries missing either key are skipped. It keeps a coin and FIO address pair from being
     * listed twice.
     */
    private boolean coinAccountsForFioHasEntry(JSONArray jarray, String symbol, String fioAddressOfCoinAccount) {
        for (int p = 0; p < jarray.length(); p++) {
            try {
                JSONObject jObject = new JSONObject();
                jObject = jarray.getJSONObject(p);
                String fio_address = jObject.getString("fioAddressOfCoinAccount");
                String coin_symbol = jObject.getString("symbol");
                if((fio_address.equals(fioAddressOfCoinAccount)) && (coin_symbol.equals(symbol))) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Finds the wallet's FIO addresses for the request's public key and rejects the request when
     * there are none. Then, for every coin account and every such address, it asks the FIO network
     * whether that address maps a public address for the coin, and lists only the pairs that do.
     * These lookups run one after another on the caller's thread, one for each pair.
     */
    public void getCoinAccountsForFioRequest(DAppBridge bridge, Request req) {
        JSONArray resArray = new JSONArray();
        String payerFioPublicKey = getFioPubKeyFromRequest(req);
        List<String> walletFioAddresses = mWalletApplication.getFioAddressesFromPubKey(payerFioPublicKey);
        if(walletFioAddresses.isEmpty()) {
            req.reject(bridge, "Before you can request funds using FIO Address, you must first register your own FIO Address and add that account in the wallet.");
            return;
        }
        List<CoinAccount> coinAccountEntities = mWalletApplication.getAllCoinAccounts();
        for (CoinAccount coin : coinAccountEntities) {
            // Search by FIO ADDRESS of payer
            for (String payerFioAddress : walletFioAddresses) {
                try {
                    if(!coinAccountsForFioHasEntry(resArray, coin.getSymbol(), payerFioAddress)) {
                        GetPublicAddressResponse publicAddressResp;
                        publicAddressResp = FioSdkSingleton.getInstance().getPublicAddress(
                                payerFioAddress,
                                coin.isSubType() ? coin.getCoinType().getParentType().getSymbol() : coin.getSymbol(),
                                coin.getSymbol()
                        );

                        if (!publicAddressResp.getPublicAddress().isEmpty()) {
                            JSONObject jsonObject = coin.toJSON();
                            jsonObject.put("fioAddressOfCoinAccount", payerFioAddress);
                            // The combined id joins symbol and address with an underscore, so
                            // symbol "ABC" and address "name@domain" give "ABC_name@domain".
                            jsonObject.put("symbolAndFioAddressAsId", coin.getSymbol() + "_" + payerFioAddress);
                            resArray.put(jsonObject);
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup only drops that pair. The remaining pairs are still checked.
                    e.printStackTrace();
                }

            }

        }
        req.resolve(bridge, resArray);
    }


    /**
     * Only the first array entry is read, because the loop always breaks. The result is "" for an
     * empty or absent array or a missing fio_address.
     */
    public String getFioAddressFromRequest(Request request) {
        String fio_address = "";
        try {
            JSONObject addressInfoToAdd;
            for (int i = 0; i < request.array.length(); i++) {
                addressInfoToAdd = request.array.getJSONObject(i);
                fio_address = addressInfoToAdd.optString("fio_address", "");
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fio_address;
    }

    /**
     * Reads the key in order of precedence: public_address, then payerFioPublicKey, then
     * payeeFioPubKey. It gives "" when none is present or data is null.
     */
    public String getFioPubKeyFromRequest(Request request) {
        String publicAddg = "";
        try {
            JSONObject data = request.data;
            if (data.has("public_address")) {
                publicAddg = data.getString("public_address");
            } else if (data.has("payerFioPublicKey")) {
                publicAddg = data.getString("payerFioPublicKey");
            } else if (data.has("payeeFioPubKey")) {
                publicAddg = data.getString("payeeFioPubKey");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicAddg;
    }


    /**
     * Fetches the reject fee for the payer's FIO address, then pushes the rejection with that fee.
     * Outcomes and errors alike are sent with resolve, so the page has to read the text to tell
     * success from failure.
     */
    public void handleRejectFioRequest(DAppBridge bridge, DECrypterElement crypterElement, Request req) {

        if(getUserInteraction(req) != RequestUserInteraction.REJECT_FIO_REQUEST) {
            req.reject(bridge, "This is not a 'Reject FIO Request' request");
            return;
        }

        try {

            JSONObject data = req.data;
            // A missing id defaults to "0". An id that is not numeric throws and is reported
            // through the catch.
            BigInteger fioRequestID = new BigInteger(data.optString("fio_request_id", "0"));
            String payerFioAddress = data.optString("payerFioAddress", "");

            GetFeeResponse feeResponse = FioSdkSingleton.getInstance().getFeeForRejectFundsRequest(payerFioAddress);
            PushTransactionResponse pushTransactionResponse = FioSdkSingleton.getInstance().rejectFundsRequest(
                    fioRequestID,
                    feeResponse.getFee(),
                    "TPID_PLACEHOLDER"
            );

            if(!pushTransactionResponse.getTransactionId().isEmpty()){
                req.resolve(bridge, "Success");
            }else {
                req.resolve(bridge, "Something has gone wrong, please try again.");
            }

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            req.resolve(bridge, e.getMessage());
        } finally {
            // After the interaction check, the crypter element is released on every path.
            if(crypterElement != null) {
                crypterElement.destroy();
            }
        }
    }
    /**
     * Builds the payment that approves a received FIO request. It sends to the payee's token
     * address from the wallet account that holds the payer's public address for that token, and it
     * carries the FIO request data.
     */
    public AppResult<AppTransaction> getAppTransactionFromFioRequest(Request req) {
        if(getUserInteraction(req) != RequestUserInteraction.APPROVE_FIO_REQUEST) {
            return new AppResult<>(new Exception("Not an Approve FIO Request"));
        }
        String senderFioPublicKey = "";
        try {
            JSONObject data = req.data;
            BigInteger fioRequestID = new BigInteger(data.optString("fio_request_id", "0"));
            String payerFioAddress = data.optString("payerFioAddress", "");
            String payerFioPublicKey = data.optString("payerFioPublicKey", "");
            String payeeFioAddress = data.optString("payeeFioAddress", "");
            String payeeTokenPublicAddress = data.optString("payeeTokenPublicAddress", "");
            String tokenCode = data.optString("tokenCode", "");
            String chainCode = data.optString("chainCode", "");
            List<CoinType> availableCoinTypesForRequest = CoinID.fromSymbol(tokenCode);

            // The checks run in order: the token must be known, then the request id must be
            // positive.
            if(!(availableCoinTypesForRequest.size() > 0)) {
                return new AppResult<>(new AppException("The requested coin is not supported", "ERR_COIN_NOT_SUPPORTED"));
            }
            // The payer should not handle the fio request if one does not exist.
            if (fioRequestID.compareTo(BigInteger.ZERO) <= 0) {
                return new AppResult<>(new AppException("No request ID found", "ERR_NO_REQUEST_ID"));
            }

            CoinType requestCoinType = availableCoinTypesForRequest.get(0); // we only expect 1 item in array.

            // Use the payer's FIO public key
            FioSdkSingleton.getInstance().setPublicKey(payerFioPublicKey);

            // GET PUBLIC ADDRESS OF PAYER FOR THE REQUESTED TOKEN
            GetPublicAddressResponse publicAddressForCoinOfProposedPayer = FioSdkSingleton.getInstance().getPublicAddress(
                    payerFioAddress,
                    chainCode,
                    tokenCode
            );
            senderFioPublicKey = publicAddressForCoinOfProposedPayer.getPublicAddress();

            // The wallet account is found by the address the FIO lookup returned and by the
            // requested coin type.
            WalletAccount walletAccount = mWalletApplication.getWalletForZeroAddressAndType(senderFioPublicKey, requestCoinType);
            CoinAccount accountFrom = new CoinAccount(walletAccount);
            AppTransaction transaction = new AppTransaction.Builder()
                    .setCoinAccountFrom(accountFrom)
                    .setReceiverAddress(accountFrom.getAccountCoinType().newAddress(payeeTokenPublicAddress))
                    .setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER_WITH_FIO_DATA)
                    .build();
            transaction.setFioRequestId(fioRequestID);
            transaction.setSenderFioPublicKey(payerFioPublicKey);
            transaction.setSenderFioAddress(payerFioAddress);
            transaction.setReceiverFioAddress(payeeFioAddress);

            if(data.optBoolean("emptyWallet")) {
                transaction.setEmptyWallet();
            } else {
                // Without emptyWallet, "amount" is required, and its absence throws into the
                // catch.
                transaction.setSendValue(accountFrom.getAccountCoinType().value(data.getString("amount")));
            }

            if(data.has("memo")) {
                transaction.setFioMemo(data.getString("memo"));
            }
            if(data.has("expiration")) {
                // Expiration is in seconds, as in the SDK transfer path.
                transaction.setExpiration(new Date(data.getLong("expiration") * 1000));
            }
            if(data.has("paymentId")) {
                transaction.setPaymentId(data.getString("paymentId"));
            }
            if(data.has("destinationTag")) {
                transaction.setDestinationTag(data.getString("destinationTag"));
            }
            if(data.has("invoiceId")) {
                transaction.setInvoiceId(data.getString("invoiceId"));
            }
            if(data.has("message")) {
                transaction.setMessage(data.getString("message"));
            }
            if(data.has("contractData")) {
                transaction.setContractData(data.getString("contractData"));
            }

            return new AppResult<>(transaction);

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            // Only the missing-wallet error is given a clearer message. Any other failure is
            // returned as it is.
            if(e instanceof AppException && (((AppException)e).getErrorCode()).equals("ERR_FAILED_TO_FIND_WALLET")) {
                return new AppResult<>(new AppException("The requested coin is not supported or not enabled in your wallet", "ERR_FAILED_TO_FIND_WALLET"));
            }
            return new AppResult<>(e);
        }

    }

    /**
     * Compares each entry's newState with its currentState: false to true adds the address, true
     * to false removes it, and an unchanged entry is skipped. Every change uses the FIO address of
     * the first entry.
     */
    public void handleAddAddressesOnFio(DAppBridge bridge, DECrypterElement crypterElement, Request req) {
        if(getUserInteraction(req) != RequestUserInteraction.ADD_ADDRESSES_ON_FIO) {
            req.reject(bridge, "This is not an 'add addresses on fio' request");
            return;
        }

        try {
            // Collect the addresses to add and to remove from the FIO address
            JSONArray listOfSelectedAddresses = req.array;
            String fio_address = getFioAddressFromRequest(req);
            ArrayList<TokenPublicAddress> addPublicAddresses = new ArrayList<>();
            ArrayList<TokenPublicAddress> removePublicAddresses = new ArrayList<>();

            JSONObject addressInfoToAdd;

            for (int i = 0; i < listOfSelectedAddresses.length(); i++) {

                addressInfoToAdd = listOfSelectedAddresses.getJSONObject(i);

                String chain_code = addressInfoToAdd.optString("chain_code", "");
                String token_code = addressInfoToAdd.optString("token_code", "");
                String public_address = addressInfoToAdd.optString("public_address", "");
                boolean newState = addressInfoToAdd.optBoolean("newState", false);
                boolean currentState = addressInfoToAdd.optBoolean("currentState", false);

                if (newState && !currentState) {
                    TokenPublicAddress tokenPublicAddress = new TokenPublicAddress(public_address, chain_code, token_code);
                    addPublicAddresses.add(tokenPublicAddress);
                } else if (!newState && currentState) {
                    TokenPublicAddress tokenPublicAddress = new TokenPublicAddress(public_address, chain_code, token_code);
                    removePublicAddresses.add(tokenPublicAddress);
                }

            }

            // Removal runs first, with its own fee. If it gives no transaction id, the method
            // replies and stops, so nothing is added.
            if(removePublicAddresses.size() > 0) {
                GetFeeResponse removeFeeResponse = FioSdkSingleton.getInstance().getFeeForRemovePublicAddresses(fio_address);
                PushTransactionResponse pushTransactionResponseRemove = FioSdkSingleton.getInstance().removePublicAddresses(
                        fio_address,
                        removePublicAddresses,
                        removeFeeResponse.getFee(),
                        "TPID_PLACEHOLDER"
                );
                if(pushTransactionResponseRemove.getTransactionId().isEmpty()){
                    req.resolve(bridge, "Something has gone wrong, please try again.");
                    return;
                }
            }
            if(addPublicAddresses.size() > 0) {
                GetFeeResponse feeResponse = FioSdkSingleton.getInstance().getFeeForAddPublicAddress(fio_address);
                PushTransactionResponse pushTransactionResponseAdd = FioSdkSingleton.getInstance().addPublicAddresses(
                        fio_address,
                        addPublicAddresses,
                        feeResponse.getFee(),
                        "TPID_PLACEHOLDER"
                );
                if(!pushTransactionResponseAdd.getTransactionId().isEmpty()){
                    req.resolve(bridge, "Success");
                }else {
                    req.resolve(bridge, "Something has gone wrong, please try again.");
                }
            }else {
                // When there is nothing to add, the reply reports a removal as "Success" and
                // otherwise says nothing changed.
                req.resolve(bridge, removePublicAddresses.size() > 0 ? "Success" : "No new address found.");
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            req.resolve(bridge, e.getMessage());
        } finally {
            if(crypterElement != null) {
                crypterElement.destroy();
            }
        }
    }
    /**
     * Replies {"pendingRequests", "sentRequests"}. Unlike the other handlers, a wrong interaction
     * kind is reported with resolve.
     */
    public void handleGetFioRequests(DAppBridge bridge, DECrypterElement crypterElement, Request req) {

        if(getUserInteraction(req) != RequestUserInteraction.GET_FIO_REQUESTS) {
            req.resolve(bridge, "This is not an 'get fio requests' request");
            return;
        }

        try {
            JSONObject responseObj = new JSONObject();

            responseObj.put("pendingRequests", this.getFioPendingRequests());
            responseObj.put("sentRequests", this.getFioSentRequests());
            req.resolve(bridge, responseObj);

        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            req.reject(bridge, e.getMessage());
        } finally {
            if(crypterElement != null) {
                crypterElement.destroy();
            }
        }
    }

    /**
     * Lists received requests as JSON. When the FIO SDK returns a response error, the array holds
     * one {responseCode, errorMessage} entry, with code 404 by default, instead of requests. Real
     * entries carry responseCode 200 and an empty errorMessage, so the page can tell the two
     * apart.
     */
    private JSONArray getFioPendingRequests() throws JSONException {
        JSONArray listOfPendingRequestAsJson = new JSONArray();
        try {
            List<FIORequestContent> pendingFioRequests = FioSdkSingleton.getInstance().getPendingFioRequests(null, null);
            for (FIORequestContent currentPendingRequest : pendingFioRequests) {
                JSONObject fioRequest = fioRequestContentToJson(currentPendingRequest, "received");
                listOfPendingRequestAsJson.put(fioRequest);
            }
        } catch (FIOError e) {
            CrashReporter.getInstance().logException(e);
            JSONObject errorCause = new JSONObject(e.toJson()).optJSONObject("cause");
            if (errorCause.has("responseError")) {
                JSONObject responseError = errorCause.getJSONObject("responseError");
                int responseCode = responseError.optInt("code", 404);
                String errorMessage = responseError.optString("message", "Generic error");
                JSONObject errorRes = new JSONObject()
                        .put("responseCode", responseCode)
                        .put("errorMessage", errorMessage);
                listOfPendingRequestAsJson.put(errorRes);
            }
        } catch (WalletAccount.WalletAccountException e) {
            e.printStackTrace();
        }
        return listOfPendingRequestAsJson;
    }

    /**
     * Same as getFioPendingRequests for requests this wallet sent, with each entry typed "sent".
     */
    private JSONArray getFioSentRequests() throws JSONException {
        JSONArray listOfSentRequests = new JSONArray();
        try {
            List<FIORequestContent> sentRequests = FioSdkSingleton.getInstance().getSentFioRequests(null, null);
            for (FIORequestContent currentSentRequest : sentRequests) {
                JSONObject fioRequestAsJson = fioRequestContentToJson(currentSentRequest, "sent");
                listOfSentRequests.put(fioRequestAsJson);
            }
        } catch (FIOError e) {
            CrashReporter.getInstance().logException(e);
            JSONObject errorCause = new JSONObject(e.toJson()).optJSONObject("cause");
            if (errorCause.has("responseError")) {
                JSONObject responseError = errorCause.getJSONObject("responseError");
                int responseCode = responseError.optInt("code", 404);
                String errorMessage = responseError.optString("message", "Generic error");
                JSONObject errorRes = new JSONObject()
                        .put("responseCode", responseCode)
                        .put("errorMessage", errorMessage);
                listOfSentRequests.put(errorRes);
            }
        } catch (WalletAccount.WalletAccountException e) {
            e.printStackTrace();
        }
        return listOfSentRequests;
    }

    /**
     * Content that cannot be deserialized gives an empty object, which the caller still adds to
     * its list. The status comes from the content's own JSON and defaults to "requested".
     * amountInFiat is "" when no rate is known.
     */
    private JSONObject fioRequestContentToJson(FIORequestContent fioRequestContent, String receivedOrSent) {
        JSONObject fioRequestAsJson = new JSONObject();
        FundsRequestContent deserializedContent = fioRequestContent.getDeserializedContent();
        if (deserializedContent != null) {
            try {
                String fioRequestStatusAsJsonString = new JSONObject(fioRequestContent.toJson()).optString("status", "requested");
                String amountInFiat = getLocalAmountFromFioRequestAmount(deserializedContent.getAmount(), deserializedContent.getTokenCode(), true);
                fioRequestAsJson.put("fio_request_id", fioRequestContent.getFioRequestId())
                    .put("timestamp", fioRequestContent.getTimeStamp())
                    .put("payeeFioAddress", fioRequestContent.getPayeeFioAddress())
                    .put("payeeFioPublicKey", fioRequestContent.getPayeeFioPublicKey())
                    .put("payerFioAddress", fioRequestContent.getPayerFioAddress())
                    .put("payerFioPublicKey", fioRequestContent.getPayerFioPublicKey())
                    .put("amount", deserializedContent.getAmount())
                    .put("memo", deserializedContent.getMemo())
                    .put("payeeTokenPublicAddress", deserializedContent.getPayeeTokenPublicAddress())
                    .put("tokenCode", deserializedContent.getTokenCode())
                    .put("chainCode", deserializedContent.getChainCode())
                    .put("status", fioRequestStatusAsJsonString)
                    .put("type", receivedOrSent)
                    .put("amountInFiat", amountInFiat)
                    .put("responseCode", 200)
                    .put("errorMessage", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fioRequestAsJson;
    }

    /**
     * Uses the first coin type for the token code, converts the amount at the current rate and
     * formats it as fiat. With appendSymbol, a space and the fiat symbol follow. The result is ""
     * for an unknown token or a missing rate.
     */
    private String getLocalAmountFromFioRequestAmount(String requestAmount, String requestTokenCode, boolean appendSymbol) {
        List<CoinType> availableCoinTypesForRequest = CoinID.fromSymbol(requestTokenCode);
        if (availableCoinTypesForRequest.size() > 0) {
            CoinType requestCoinType = availableCoinTypesForRequest.get(0); // we only expect 1 item in array
            Value valueRequest = Value.parse(requestCoinType, requestAmount);
            AppExchangeRates.ExchangeRate r = AppExchangeRates.getInstance().getRate(requestCoinType);
            if (r != null) {
                String fiatSymbol = r.rate.getDestinationType().getSymbol();
                return appendSymbol ? GenericUtils.formatFiatValue(r.rate.convert(valueRequest)) + " " + fiatSymbol : GenericUtils.formatFiatValue(r.rate.convert(valueRequest));
            }
        }
        return "";
    }

    /**
     * Creates a new FIO funds request from the payee to the payer. The fee is fetched for the
     * payee's FIO address, and the amount goes through a double that defaults to 0. Errors are
     * sent with resolve as the exception message, and the crypter element is released in every
     * case.
     */
    public void handleRequestFunds(DAppBridge bridge, DECrypterElement crypterElement, Request req) {
        JSONObject data = req.data;
        String payee_fio_address = data.optString("payeeFioAddress");
        String payee_public_address = data.optString("payeeTokenPublicAddress");
        String payer_fio_address = data.optString("payerFioAddress");
        double amount = data.optDouble("amount", 0.0);
        String memo = data.optString("memo", "");
        String tokenCode = data.optString("tokenCode");
        String chainCode = data.optString("chainCode");

        try {
            GetFeeResponse feeResponse;
            feeResponse = FioSdkSingleton.getInstance().getFeeForNewFundsRequest(payee_fio_address);

            PushTransactionResponse pushTransactionResponse;
            pushTransactionResponse = FioSdkSingleton.getInstance().requestFunds(
                    payer_fio_address,
                    payee_fio_address,
                    payee_public_address,
                    amount,
                    chainCode,
                    tokenCode,
                    memo,
                    feeResponse.getFee(),
                    "TPID_PLACEHOLDER"
            );

            if(!pushTransactionResponse.getTransactionId().isEmpty()){
                req.resolve(bridge, "Success");
            }else {
                req.resolve(bridge, "Something has gone wrong, please try again.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            req.resolve(bridge, e.getMessage());
        } finally {
            if(crypterElement != null) {
                crypterElement.destroy();
            }
        }

    }


}
