/*
 * Stands in for the web services the wallet calls besides its coin servers, on one JDK HttpServer at 127.0.0.1:
 * - the rates ticker (AppExchangeRates): GET rates/to-crypto/{CURRENCY} answers the price of one coin of every
 *   symbol in that currency, rates/to-local/{SYMBOL} the price of one such coin in every currency, as decimal
 *   strings; both are computed from one table of coin prices in USD and of currency units per USD, so they agree;
 * - the banners (AppBanners): GET banners.json, the JSON that sponsor.Sponsors parses: a plain banner and the banner
 *   of the token sale, in the "home" and "send" placements;
 * - the token sale proxy (TokenSaleProxy): POST sales/{sale}/addresses registers the buyer's refund address and
 *   receive address or e-mail (an e-mail sale requires the e-mail, another sale the receive address) and answers a
 *   deposit address of the coin the buyer sends (bitcoin.main or ethereum.main): the address of a fresh key that
 *   the stand-in keeps, paid on the Electrum or Ethereum stand-in. A buyer who registers again gets the same one;
 * - Unstoppable Domains (RetrofitClient): GET ud/v1/{domain} answers {addresses: {SYMBOL: address}, meta: {owner,
 *   type, ttl}}; a name nobody owns has no addresses and a null owner, as the service answers it;
 * - OpenSea (RetrofitClient): GET opensea/v1/asset_contracts?owner=, v1/assets?owner=&asset_contract_address=,
 *   v1/asset_contract/{address} and v1/asset/{address}/{token id}; an unknown owner has none, an unknown contract
 *   or asset is a 404.
 * Domains and collectibles come from its own table, filled by putDomain and putCollectible or by the console.
 */
package standin;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.ethereum.EthAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.script.Script;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebServicesStandIn implements AutoCloseable {
    /** The token sale the banners offer: its name (the proxy's path), whether it is an e-mail sale, the coins it takes. */
    public static final String SALE = "evrevia-token";
    private static final boolean SALE_EMAIL = true;
    private static final List<String> SALE_COINS = Arrays.asList("bitcoin.main", "ethereum.main");

    private final HttpServer mServer;
    /** USD per coin, by symbol; currency units per USD, by currency code. */
    private final Map<String, BigDecimal> mUsdPrices = new LinkedHashMap<>();
    private final Map<String, BigDecimal> mFiatPerUsd = new LinkedHashMap<>();
    /** Deposit keys of the sale, by registration (coin, refund address, receive address, e-mail). */
    private final Map<String, ECKey> mDeposits = new HashMap<>();
    private final Map<String, JSONObject> mDomains = new HashMap<>();
    /** Collectible contracts by address, and assets: {contract, token_id, name, owner}. */
    private final Map<String, JSONObject> mContracts = new LinkedHashMap<>();
    private final JSONArray mAssets = new JSONArray();

    public WebServicesStandIn(int port) throws IOException {
        // These prices are a fixed table, unlike a live ticker whose prices move. They change only
        // through setUsdPrice or the console price command, and both rate routes are derived from
        // this one table.
        String[][] prices = {{"BTC", "64000"}, {"ETH", "3200"}, {"LTC", "85"}, {"DGB", "0.012"}, {"BCH", "480"},
                {"AION", "0.05"}, {"FIO", "0.03"}, {"TRX", "0.12"}, {"BNB", "580"}, {"XMR", "160"}, {"XEM", "0.04"},
                {"XRP", "0.52"}, {"ARK", "0.6"}, {"ALGO", "0.18"}};
        for (String[] price : prices) {
            mUsdPrices.put(price[0], new BigDecimal(price[1]));
        }
        String[][] fiat = {{"USD", "1"}, {"EUR", "0.92"}, {"GBP", "0.79"}, {"JPY", "151.5"}, {"CHF", "0.88"}};
        for (String[] rate : fiat) {
            mFiatPerUsd.put(rate[0], new BigDecimal(rate[1]));
        }
        // The server listens on the loopback address over plain HTTP only, so the URLs from
        // properties() start with http, whereas the real services are reached over HTTPS.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The system properties that point the program at this stand-in, with their URLs. */
    public Map<String, String> properties() {
        String base = "http://127.0.0.1:" + getPort() + "/";
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("evrevia.rates.crypto.url", base + "rates/to-crypto/");
        properties.put("evrevia.rates.local.url", base + "rates/to-local/");
        properties.put("evrevia.banners.url", base + "banners.json");
        properties.put("evrevia.tokensale.url", base + "sales/%s/addresses");
        properties.put("evrevia.unstoppabledomains.url", base + "ud/");
        properties.put("evrevia.opensea.url", base + "opensea/");
        return properties;
    }

    /** The price of one coin of the symbol in the currency, as the ticker answers it (8 decimals at most). */
    public synchronized BigDecimal price(String symbol, String currency) {
        BigDecimal usd = mUsdPrices.get(symbol);
        BigDecimal perUsd = mFiatPerUsd.get(currency);
        if (usd == null || perUsd == null) {
            throw new NoSuchElementException("unknown coin or currency " + symbol + " " + currency);
        }
        return usd.multiply(perUsd).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public synchronized void setUsdPrice(String symbol, BigDecimal usd) {
        mUsdPrices.put(symbol, usd);
    }

    /** Records a domain: its owner and its address per coin symbol. */
    public synchronized void putDomain(String name, String owner, Map<String, String> addresses) {
        JSONObject records = new JSONObject();
        addresses.forEach((symbol, address) -> records.put(symbol.toUpperCase(), address));
        mDomains.put(name.toLowerCase(), new JSONObject().put("addresses", records).put("meta",
                new JSONObject().put("owner", owner).put("type", name.endsWith(".zil") ? "ZNS" : "CNS").put("ttl", 0)));
    }

    /** Gives the owner a token of the contract (recorded with its name and symbol on its first token). */
    public synchronized void putCollectible(String owner, String contract, String contractName, String symbol,
                                            String tokenId, String tokenName) {
        String address = contract.toLowerCase();
        mContracts.putIfAbsent(address, new JSONObject().put("address", address).put("name", contractName)
                .put("symbol", symbol));
        // An asset here holds only contract, token_id, name and owner as plain strings, far fewer
        // fields than an OpenSea asset carries.
        mAssets.put(new JSONObject().put("contract", address).put("token_id", tokenId).put("name", tokenName)
                .put("owner", owner.toLowerCase()));
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.matches("sales/[^/]+/addresses") && exchange.getRequestMethod().equals("POST")) {
                    reply = register(path.split("/")[1], new JSONObject(new String(
                            exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    reply = get(path, query);
                }
            }
        } catch (NoSuchElementException e) {
            status = 404;
            reply = new JSONObject().put("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("error", e.getMessage());
        }
        respond(exchange, status, reply);
    }

    /** Sends the JSON reply with the status. */
    static void respond(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object get(String path, Map<String, String> query) {
        String[] words = path.split("/");
        String last = words[words.length - 1];
        if (path.equals("rates/to-crypto/" + last)) {
            JSONObject prices = new JSONObject();
            mUsdPrices.keySet().forEach(symbol -> prices.put(symbol, price(symbol, last).toPlainString()));
            return prices;
        } else if (path.equals("rates/to-local/" + last)) {
            JSONObject prices = new JSONObject();
            mFiatPerUsd.keySet().forEach(currency -> prices.put(currency, price(last, currency).toPlainString()));
            return prices;
        } else if (path.equals("banners.json")) {
            return banners();
        } else if (path.equals("ud/v1/" + last)) {
            JSONObject domain = mDomains.get(last.toLowerCase());
            return domain != null ? domain : new JSONObject().put("addresses", new JSONObject())
                    .put("meta", new JSONObject().put("owner", JSONObject.NULL).put("type", "").put("ttl", 0));
        } else if (path.equals("opensea/v1/asset_contracts")) {
            Map<String, JSONObject> contracts = new LinkedHashMap<>();
            for (Object asset : assets(query.get("owner"), null, null)) {
                String address = ((JSONObject) asset).getString("contract");
                contracts.put(address, mContracts.get(address));
            }
            return new JSONArray(contracts.values());
        } else if (path.equals("opensea/v1/assets")) {
            return new JSONObject().put("assets", assets(query.get("owner"), query.get("asset_contract_address"), null));
        } else if (path.equals("opensea/v1/asset_contract/" + last) && mContracts.containsKey(last.toLowerCase())) {
            return mContracts.get(last.toLowerCase());
        } else if (words.length == 5 && path.startsWith("opensea/v1/asset/")) {
            JSONArray asset = assets(null, words[3], words[4]);
            if (!asset.isEmpty()) {
                return asset.get(0);
            }
        }
        throw new NoSuchElementException("Not found.");
    }

    /** The assets of the owner, the contract and the token id, each when given. */
    private JSONArray assets(String owner, String contract, String tokenId) {
        JSONArray found = new JSONArray();
        for (Object item : mAssets) {
            JSONObject asset = (JSONObject) item;
            if ((owner == null || asset.getString("owner").equals(owner.toLowerCase()))
                    && (contract == null || asset.getString("contract").equals(contract.toLowerCase()))
                    && (tokenId == null || asset.getString("token_id").equals(tokenId))) {
                found.put(asset);
            }
        }
        return found;
    }

    private JSONObject banners() {
        JSONObject plain = new JSONObject().put("id", "standin-welcome").put("primary", "Welcome to Evrevia")
                .put("secondary", "Served by the web services stand-in").put("colorFg", "#ffffff")
                .put("colorBg", "#2b5797").put("isPromotion", true).put("weight", 1);
        JSONObject sale = new JSONObject().put("id", "standin-sale").put("primary", "Evrevia token sale")
                .put("secondary", "Pay with BTC or ETH").put("colorFg", "#000000").put("colorBg", "#f0c419")
                .put("isSponsor", true).put("weight", 1)
                .put("tokenSale", new JSONObject().put("name", SALE).put("email", SALE_EMAIL));
        JSONArray both = new JSONArray().put(plain).put(sale);
        return new JSONObject().put("home", both).put("send", both);
    }

    /** The sale's answer to {send_coin: {id, refund_address}, receive_coin: {id, address, email}}. */
    private JSONObject register(String saleName, JSONObject request) {
        if (!saleName.equals(SALE)) {
            throw new NoSuchElementException("no sale " + saleName);
        }
        JSONObject send = request.getJSONObject("send_coin");
        JSONObject receive = request.getJSONObject("receive_coin");
        String coinId = send.getString("id");
        if (!SALE_COINS.contains(coinId)) {
            throw new IllegalArgumentException("the sale takes " + SALE_COINS + ", not " + coinId);
        }
        CoinType type = CoinID.typeFromId(coinId);
        String refund = send.getString("refund_address");
        try {
            type.newAddress(refund);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid refund address " + refund);
        }
        String email = receive.optString("email", "");
        String receiveAddress = receive.optString("address", "");
        if (SALE_EMAIL && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new IllegalArgumentException("email required");
        } else if (!SALE_EMAIL && receiveAddress.isEmpty()) {
            throw new IllegalArgumentException("receive address required");
        }
        ECKey key = mDeposits.computeIfAbsent(String.join(" ", coinId, refund, receiveAddress, email),
                registration -> new ECKey());
        String deposit = type instanceof BitFamily ? BitAddress.from(type, key, Script.ScriptType.P2PKH).toString()
                : EthAddress.from(type, key).toString();
        return new JSONObject().put("id", coinId).put("deposit_address", deposit);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /**
     * A console command: domain NAME OWNER SYMBOL=ADDRESS..., collectible OWNER CONTRACT NAME SYMBOL TOKEN_ID
     * TOKEN_NAME, or price SYMBOL USD; its answer.
     */
    public String command(String... words) {
        try {
            if (words[0].equals("domain") && words.length >= 3) {
                Map<String, String> addresses = new LinkedHashMap<>();
                for (int i = 3; i < words.length; i++) {
                    String[] record = words[i].split("=", 2);
                    addresses.put(record[0], record[1]);
                }
                putDomain(words[1], words[2], addresses);
                return "ok";
            } else if (words[0].equals("collectible") && words.length == 7) {
                putCollectible(words[1], words[2], words[3], words[4], words[5], words[6]);
                return "ok";
            } else if (words[0].equals("price") && words.length == 3) {
                setUsdPrice(words[1], new BigDecimal(words[2]));
                return "ok";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: domain NAME OWNER SYMBOL=ADDRESS... | collectible OWNER CONTRACT NAME SYMBOL TOKEN_ID "
                + "TOKEN_NAME | price SYMBOL USD";
    }

    /** args: port. Prints the system properties to start the wallet with, then reads console commands. */
    public static void main(String[] args) throws Exception {
        CoreConfig.SUPPORTED_COINS.size(); // registers the coins
        WebServicesStandIn standIn = new WebServicesStandIn(Integer.parseInt(args[0]));
        standIn.properties().forEach((property, url) -> System.out.println("-D" + property + "=" + url));
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            System.out.println(standIn.command(line.trim().split("\\s+")));
        }
    }
}
