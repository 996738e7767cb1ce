/*
 * Stands in for the exchanges the wallet trades through (ids shapeshift, changelly, coinswitch): the JSON API that
 * core.exchange.shapeshift.ShapeShift calls under <evrevia.exchange.url>/<exchange id>/, and ShapeShift's sign-in
 * pages (oauth/authorize, logout). It listens on 127.0.0.1 and quotes the pairs of the coins whose chain stand-ins
 * it is attached to from its own table of dollar prices. An order gets a fresh deposit address of the source coin;
 * txStat follows the deposit on the source coin's stand-in and, once the deposit is in a block, pays the withdrawal
 * address on the destination coin's stand-in at the order's rate, with a transaction it signs from its own reserve
 * there (which it funds when attached). Only ShapeShift offers fixed-amount orders (sendamount) and wants a bearer
 * token, which oauth/token gives once for each code that the authorize page redirected with. The sign-in pages are
 * served over https (the program's browser answers every http load itself), with a certificate made at start.
 */
package standin;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.LegacyAddress;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.ScriptBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public class ExchangeStandIn implements AutoCloseable {
    private static final List<String> EXCHANGES = Arrays.asList("shapeshift", "changelly", "coinswitch");
    /** Dollars per coin: a pair's rate is the ratio of its prices. */
    private static final Map<String, BigDecimal> PRICES = new LinkedHashMap<>();
    /** Deposits are worth 30 to 30000 dollars. */
    private static final BigDecimal MINIMUM_USD = new BigDecimal(30);
    private static final BigDecimal LIMIT_USD = new BigDecimal(30000);
    private static final long QUOTE_SECONDS = 600;
    /** The coins the exchange holds on each chain it is attached to. */
    private static final BigDecimal RESERVE = new BigDecimal(1_000_000);

    static {
        PRICES.put("BTC", new BigDecimal(30000));
        PRICES.put("ETH", new BigDecimal(2000));
        PRICES.put("LTC", new BigDecimal(90));
        PRICES.put("DGB", new BigDecimal("0.01"));
    }

    /** A reply other than 200. */
    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A coin's chain as the exchange uses it. */
    private abstract static class Chain {
        final CoinType type;

        Chain(CoinType type) {
            this.type = type;
        }

        BigInteger units(BigDecimal coins) {
            return coins.movePointRight(type.getUnitExponent()).toBigIntegerExact();
        }

        BigDecimal coins(BigInteger units) {
            return new BigDecimal(units, type.getUnitExponent());
        }

        abstract String newAddress();

        abstract boolean isAddress(String address);

        /** Units received at the address: {all, in blocks}. */
        abstract BigInteger[] received(String address);

        /** Pays from the exchange's reserve; the transaction id. */
        abstract String pay(String address, BigInteger units);
    }

    private static final class BitcoinChain extends Chain {
        private static final Coin FEE = Coin.valueOf(1000);
        private final ElectrumStandIn mElectrum;
        private final ECKey mKey = new ECKey();
        private TransactionOutput mReserve;

        BitcoinChain(CoinType type, ElectrumStandIn electrum) {
            super(type);
            mElectrum = electrum;
            mReserve = electrum.fund(ScriptBuilder.createP2PKHOutputScript(mKey), units(RESERVE).longValueExact(), 0)
                    .getOutput(0);
        }

        @Override
        String newAddress() {
            return LegacyAddress.fromKey(type, new ECKey()).toString();
        }

        @Override
        boolean isAddress(String address) {
            try {
                Address.fromString(type, address);
                return true;
            } catch (AddressFormatException e) {
                return false;
            }
        }

        @Override
        BigInteger[] received(String address) {
            long[] received = mElectrum.received(ScriptBuilder.createOutputScript(Address.fromString(type, address)));
            return new BigInteger[]{BigInteger.valueOf(received[0]), BigInteger.valueOf(received[1])};
        }

        @Override
        String pay(String address, BigInteger units) {
            Coin amount = Coin.valueOf(units.longValueExact());
            Transaction tx = new Transaction(type);
            tx.addOutput(amount, Address.fromString(type, address));
            tx.addOutput(mReserve.getValue().subtract(amount).subtract(FEE), mReserve.getScriptPubKey());
            tx.addSignedInput(mReserve, mKey);
            String id = mElectrum.broadcast(tx);
            mReserve = tx.getOutput(1);
            return id;
        }
    }

    private static final class EthereumChain extends Chain {
        private static final BigInteger GAS_PRICE = BigInteger.valueOf(20_000_000_000L);
        private final EthFamilyServer mServer;
        private final long mChainId;
        private final ECKey mKey = new ECKey();
        private BigInteger mNonce = BigInteger.ZERO;

        EthereumChain(CoinType type, EthFamilyServer server, long chainId) {
            super(type);
            mServer = server;
            mChainId = chainId;
            server.fund(address(mKey), units(RESERVE));
        }

        private static String address(ECKey key) {
            byte[] pub = key.decompress().getPubKey();
            return "0x" + Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length)));
        }

        @Override
        String newAddress() {
            return address(new ECKey());
        }

        @Override
        boolean isAddress(String address) {
            return address.matches("0x[0-9a-fA-F]{40}");
        }

        @Override
        BigInteger[] received(String address) {
            BigInteger balance = mServer.getBalance(address); // mined at once
            return new BigInteger[]{balance, balance};
        }

        @Override
        String pay(String address, BigInteger units) {
            com.evrevia.core.coins.eth.Transaction tx = new com.evrevia.core.coins.eth.Transaction(mNonce, GAS_PRICE,
                    BigInteger.valueOf(21000), address, units, null, mChainId);
            tx.sign(mKey.getPrivKeyBytes());
            String hash = mServer.broadcast(tx.getEncoded());
            mNonce = mNonce.add(BigInteger.ONE);
            return hash;
        }
    }

    private static final class Order {
        final String id = UUID.randomUUID().toString();
        final Chain from;
        final Chain to;
        final String withdrawal;
        final BigDecimal rate;
        /** Of a fixed-amount order, else null. */
        final BigDecimal fixedDeposit;
        final BigDecimal fixedWithdrawal;
        BigDecimal received;
        BigDecimal paid;
        String transaction;

        Order(Chain from, Chain to, String withdrawal, BigDecimal rate, BigDecimal fixedDeposit,
              BigDecimal fixedWithdrawal) {
            this.from = from;
            this.to = to;
            this.withdrawal = withdrawal;
            this.rate = rate;
            this.fixedDeposit = fixedDeposit;
            this.fixedWithdrawal = fixedWithdrawal;
        }
    }

    private final Map<String, Chain> mChains = new HashMap<>(); // by symbol
    private final Map<String, Object[]> mQuotes = new HashMap<>(); // rate id: {pair, rate, expiry (unix s)}
    private final Map<String, Order> mOrders = new HashMap<>(); // by deposit address
    private final Set<String> mCodes = new HashSet<>();
    private final Set<String> mTokens = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private HttpsServer mSignIn;

    /** Trades the coin of the Electrum stand-in (a Bitcoin-like coin of the price table). */
    public synchronized void attach(CoinType type, ElectrumStandIn electrum) {
        attach(new BitcoinChain(type, electrum));
    }

    /** Trades the coin of the Ethereum server, whose transactions are signed for chainId. */
    public synchronized void attach(CoinType type, EthFamilyServer server, long chainId) {
        attach(new EthereumChain(type, server, chainId));
    }

    private void attach(Chain chain) {
        if (!PRICES.containsKey(chain.type.getSymbol())) {
            throw new IllegalArgumentException("no price for " + chain.type.getSymbol());
        }
        mChains.put(chain.type.getSymbol(), chain);
    }

    /**
     * Listens on 127.0.0.1:port (0: any free port) and returns the port; the sign-in pages are on https at another
     * free port, with a certificate that this JVM trusts (DAppSiteStandIn.httpsServer).
     */
    public int start(int port) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::api);
        mServer.start();
        mSignIn = DAppSiteStandIn.httpsServer(0);
        mSignIn.createContext("/shapeshift/oauth/authorize", this::authorize);
        mSignIn.createContext("/shapeshift/logout", http -> send(http, 200, "text/html", "<p>Signed out</p>"));
        mSignIn.start();
        return mServer.getAddress().getPort();
    }

    /** The system properties that point the wallet at this server. */
    public Map<String, String> properties() {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("evrevia.exchange.url", url);
        String signIn = "https://127.0.0.1:" + mSignIn.getAddress().getPort() + "/shapeshift/";
        properties.put("evrevia.exchange.oauth.url", signIn + "oauth/authorize");
        properties.put("evrevia.exchange.logout.url", signIn + "logout");
        return properties;
    }

    @Override
    public void close() {
        if (mServer != null) {
            mServer.stop(0);
            mSignIn.stop(0);
        }
    }

    // http

    private static void send(HttpExchange http, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange http) {
        Map<String, String> query = new HashMap<>();
        String raw = http.getRequestURI().getRawQuery();
        for (String item : raw != null ? raw.split("&") : new String[0]) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(item.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(item.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private String secret() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return Hex.toHexString(bytes);
    }

    /** The sign-in page: signs in at once and redirects to redirect_uri with a code, the last parameter. */
    private void authorize(HttpExchange http) throws IOException {
        // This page grants a code at once and never shows a sign-in or consent form, unlike a real
        // OAuth authorize page, which asks the user to sign in and approve before it redirects
        // with a code.
        String redirect = query(http).get("redirect_uri");
        if (redirect == null) {
            send(http, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        String code = secret();
        synchronized (this) {
            mCodes.add(code);
        }
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        http.getResponseHeaders().add("Location", location);
        send(http, 302, "text/html", "<a href=\"" + location + "\">Continue</a>");
    }

    private void api(HttpExchange http) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String[] path = http.getRequestURI().getPath().split("/"); // "", exchange, call, argument
            String exchange = path.length > 1 ? path[1] : "";
            String call = path.length > 2 ? path[2] : "";
            String argument = path.length > 3 ? path[3] : "";
            JSONObject request = new JSONObject("POST".equals(http.getRequestMethod())
                    ? new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "{}");
            if (!EXCHANGES.contains(exchange)) {
                throw new Refused(404, "no exchange " + exchange);
            }
            String authorization = http.getRequestHeaders().getFirst("Authorization");
            if (exchange.equals("shapeshift") && !call.equals("oauth") && (authorization == null
                    || !isToken(authorization.replaceFirst("^Bearer ", "")))) {
                throw new Refused(401, "Unauthorized: sign in to ShapeShift first");
            }
            reply = answer(exchange, call + "/" + argument, argument, query(http), request);
        } catch (Refused e) {
            status = e.status;
            reply = new JSONObject().put("error", e.getMessage());
        } catch (RuntimeException e) {
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        send(http, status, "application/json", reply.toString());
    }

    private synchronized boolean isToken(String token) {
        return mTokens.contains(token);
    }

    private synchronized JSONObject answer(String exchange, String call, String argument, Map<String, String> query,
                                           JSONObject request) {
        switch (call.substring(0, call.indexOf('/'))) {
            case "getcoins":
                JSONObject coins = new JSONObject();
                for (String symbol : PRICES.keySet()) {
                    coins.put(symbol, new JSONObject().put("symbol", symbol)
                            .put("status", mChains.containsKey(symbol) ? "available" : "unavailable"));
                }
                return coins;
            case "marketinfo":
                return marketInfo(argument);
            case "shift":
                return shift(request, false);
            case "sendamount":
                if (!exchange.equals("shapeshift")) {
                    throw new IllegalArgumentException("Fixed amount orders are not offered");
                }
                return shift(request, true);
            case "txStat":
                return txStat(argument, query.get("orderId"));
            case "oauth":
                boolean granted = exchange.equals("shapeshift") && call.equals("oauth/token")
                        && "authorization_code".equals(request.optString("grant_type"))
                        && mCodes.remove(request.optString("code"));
                if (!granted) {
                    throw new Refused(400, "invalid_grant");
                }
                String token = secret();
                mTokens.add(token);
                return new JSONObject().put("access_token", token).put("token_type", "bearer");
            default:
                throw new Refused(404, "no call " + call);
        }
    }

    // orders

    private Chain[] pair(String pair) {
        String[] symbols = pair.toUpperCase().split("_");
        Chain from = mChains.get(symbols[0]);
        Chain to = symbols.length == 2 ? mChains.get(symbols[1]) : null;
        if (from == null || to == null || from == to) {
            throw new IllegalArgumentException("Unsupported pair " + pair);
        }
        return new Chain[]{from, to};
    }

    private static BigDecimal rate(Chain[] pair) {
        return PRICES.get(pair[0].type.getSymbol()).divide(PRICES.get(pair[1].type.getSymbol()), 8, RoundingMode.DOWN);
    }

    private static BigDecimal worth(Chain chain, BigDecimal dollars, RoundingMode rounding) {
        return dollars.divide(PRICES.get(chain.type.getSymbol()), chain.type.getUnitExponent(), rounding);
    }

    private static String plain(BigDecimal coins) {
        return coins.stripTrailingZeros().toPlainString();
    }

    /** Why the exchange does not take a deposit of amount, or null. */
    private static String refusal(Chain chain, BigDecimal amount) {
        BigDecimal minimum = worth(chain, MINIMUM_USD, RoundingMode.UP);
        BigDecimal limit = worth(chain, LIMIT_USD, RoundingMode.DOWN);
        String symbol = " " + chain.type.getSymbol();
        return amount.compareTo(minimum) < 0 ? "Amount below the minimum of " + plain(minimum) + symbol
                : amount.compareTo(limit) > 0 ? "Amount above the limit of " + plain(limit) + symbol : null;
    }

    private JSONObject marketInfo(String pairName) {
        Chain[] pair = pair(pairName);
        BigDecimal rate = rate(pair);
        String rateId = UUID.randomUUID().toString();
        long expire = System.currentTimeMillis() / 1000 + QUOTE_SECONDS;
        mQuotes.put(rateId, new Object[]{pairName, rate, expire});
        // The miner fee is always "0" here, and no fee is taken from the payout in txStat, unlike
        // ShapeShift, whose marketinfo quoted a positive miner fee for the withdrawal.
        return new JSONObject().put("pair", pairName).put("rate", plain(rate))
                .put("minimum", plain(worth(pair[0], MINIMUM_USD, RoundingMode.UP)))
                .put("limit", plain(worth(pair[0], LIMIT_USD, RoundingMode.DOWN)))
                .put("minerFee", "0").put("rateId", rateId).put("expire", expire);
    }

    /** An order at the rate of the request's quote (else the rate now) for its deposit or, if fixed, withdrawal. */
    private JSONObject shift(JSONObject request, boolean fixed) {
        String pairName = request.getString("pair");
        Chain[] pair = pair(pairName);
        String withdrawal = request.getString("withdrawal");
        if (!pair[1].isAddress(withdrawal) || !pair[0].isAddress(request.getString("returnAddress"))) {
            throw new IllegalArgumentException("Invalid withdrawal or return address");
        }
        // The rate comes from the fixed dollar table, so it never moves between quotes, unlike a
        // live exchange, whose rates follow the market.
        BigDecimal rate = rate(pair);
        if (request.has("rateId")) {
            Object[] quote = mQuotes.get(request.getString("rateId"));
            if (quote == null || !quote[0].equals(pairName) || (long) quote[2] < System.currentTimeMillis() / 1000) {
                throw new IllegalArgumentException("The rate has expired");
            }
            rate = (BigDecimal) quote[1];
        }
        BigDecimal amount = new BigDecimal(request.getString("amount"));
        BigDecimal deposit = fixed ? amount.divide(rate, pair[0].type.getUnitExponent(), RoundingMode.UP) : amount;
        String refusal = refusal(pair[0], deposit);
        if (refusal != null) {
            throw new IllegalArgumentException(refusal);
        }
        Order order = new Order(pair[0], pair[1], withdrawal, rate, fixed ? deposit : null, fixed ? amount : null);
        String address = pair[0].newAddress();
        mOrders.put(address, order);
        JSONObject reply = new JSONObject().put("orderId", order.id).put("pair", pairName).put("deposit", address)
                .put("depositType", pair[0].type.getSymbol()).put("withdrawal", withdrawal)
                .put("withdrawalType", pair[1].type.getSymbol());
        return !fixed ? reply : reply.put("depositAmount", plain(deposit))
                .put("withdrawalAmount", plain(amount)).put("quotedRate", plain(rate))
                .put("expiration", System.currentTimeMillis() + QUOTE_SECONDS * 1000);
    }

    /** The order's state; the first look after the deposit is in a block pays the withdrawal. */
    private JSONObject txStat(String deposit, String orderId) {
        Order order = mOrders.get(deposit);
        if (order == null || (orderId != null && !orderId.equals(order.id))) {
            throw new IllegalArgumentException("Unknown deposit address " + deposit);
        }
        JSONObject reply = new JSONObject().put("address", deposit).put("orderId", order.id);
        if (order.transaction == null) {
            BigInteger[] received = order.from.received(deposit);
            if (received[0].signum() == 0) {
                return reply.put("status", "no_deposits");
            }
            reply.put("incomingCoin", plain(order.from.coins(received[0])))
                    .put("incomingType", order.from.type.getSymbol());
            if (received[1].compareTo(received[0]) < 0) {
                return reply.put("status", "received");
            }
            BigDecimal in = order.from.coins(received[1]);
            String refusal = order.fixedDeposit == null ? refusal(order.from, in)
                    : in.compareTo(order.fixedDeposit) < 0 ? "The deposit is less than the agreed amount" : null;
            if (refusal != null) {
                return reply.put("status", "failed").put("error", refusal);
            }
            BigDecimal out = order.fixedWithdrawal != null ? order.fixedWithdrawal
                    : in.multiply(order.rate).setScale(order.to.type.getUnitExponent(), RoundingMode.DOWN);
            // The payout is sent only when txStat is polled after the deposit is in a block,
            // unlike a real exchange, which pays the withdrawal whether or not anyone asks for the
            // order's status.
            order.transaction = order.to.pay(order.withdrawal, order.to.units(out));
            order.received = in;
            order.paid = out;
        }
        return reply.put("status", "complete").put("incomingCoin", plain(order.received))
                .put("incomingType", order.from.type.getSymbol()).put("withdraw", order.withdrawal)
                .put("outgoingCoin", plain(order.paid)).put("outgoingType", order.to.type.getSymbol())
                .put("transaction", order.transaction);
    }

    /**
     * args: port. Starts an Electrum stand-in for Bitcoin and an Ethereum server on free ports and trades between
     * them, prints the system properties that point the wallet at the three, then reads the stand-ins' commands:
     * "bitcoin.main fund ADDRESS SATS", "bitcoin.main mine", "ethereum.main fund ADDRESS WEI".
     */
    public static void main(String[] args) throws Exception {
        CoreConfig.SUPPORTED_COINS.size(); // registers the coins
        ElectrumStandIn electrum = new ElectrumStandIn(BitcoinMain.get());
        EthFamilyServer ethereum = EthFamilyServer.ethereum(1, 0);
        ExchangeStandIn exchange = new ExchangeStandIn();
        exchange.attach(BitcoinMain.get(), electrum);
        exchange.attach(EthereumMain.get(), ethereum, 1);
        exchange.start(Integer.parseInt(args[0]));
        System.out.println("-Devrevia.servers.bitcoin.main=tcp://127.0.0.1:" + electrum.start(0)
                + " -Devrevia.servers.ethereum.main=http://127.0.0.1:" + ethereum.getPort() + "/");
        exchange.properties().forEach((key, value) -> System.out.println("-D" + key + "=" + value));
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("ethereum.main") && words.length == 4) {
                ethereum.fund(words[2], new BigInteger(words[3]));
            } else {
                System.out.println(electrum.command(Arrays.copyOfRange(words, 1, words.length)));
            }
        }
    }
}
