/*
 * Stand-in for a Binance Chain node's REST API (the dex.binance.org api-server) as BinanceServerClient and
 * BinanceTokenManager call it through the Binance DEX SDK: GET /api/v1/node-info (chain id, height),
 * /api/v1/account/{address} (account number, sequence, balances; 404 for an account the chain never saw),
 * /api/v1/transactions?address=&startTime= (newest first), /api/v1/tokens?limit= and POST /api/v1/broadcast
 * (the hex of a length-prefixed amino StdTx). Whatever comes before /api/v1/ in the path is ignored.
 * One ledger in memory keeps the accounts, the BEP2 tokens issued and the transfers. A broadcast StdTx is decoded
 * (one Send message, one StdSignature), its sign JSON rebuilt (chain id, account number, sequence, msgs, memo,
 * source, data; keys sorted) and refused, as the node's check refuses it, with ok=false, a code and a log, unless its
 * secp256k1 signature over SHA-256 of that JSON verifies against its key, the key's address is the one input, the
 * account number and the sequence are the signer's, inputs equal outputs and the signer holds the coins and the
 * 0.000375 BNB fee. An accepted transfer goes into a new block at once. A body that does not decode answers HTTP 400.
 */
package standin;

import com.binance.dex.api.client.encoding.Bech32;
import com.binance.dex.api.client.encoding.Crypto;
import com.binance.dex.api.client.encoding.EncodeUtils;
import com.binance.dex.api.client.encoding.message.InputOutput;
import com.binance.dex.api.client.encoding.message.MessageType;
import com.binance.dex.api.client.encoding.message.SignData;
import com.binance.dex.api.client.encoding.message.Token;
import com.binance.dex.api.client.encoding.message.TransferMessage;
import com.google.protobuf.CodedInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class BinanceStandIn implements Closeable {
    public static final String CHAIN_ID = "Binance-Chain-Tigris";
    public static final String BNB = "BNB";
    public static final long FEE = 37500;
    private static final int CODE_UNAUTHORIZED = 4;
    private static final int CODE_INSUFFICIENT_COINS = 10;
    private static final int CODE_INVALID = 400;

    private final HttpServer mServer;
    /** Address -> {account_number, sequence, balances: symbol -> units of 1e-8}. */
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, String> mTokens = new LinkedHashMap<>();
    private final List<JSONObject> mTransactions = new ArrayList<>();
    private long mHeight = 1;

    private static class Account {
        final int number;
        long sequence;
        final TreeMap<String, Long> balances = new TreeMap<>();

        Account(int number) {
            this.number = number;
        }
    }

    public BinanceStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Usage: BinanceStandIn PORT; then the commands of command() on standard input. */
    public static void main(String[] args) throws IOException {
        BinanceStandIn server = new BinanceStandIn(Integer.parseInt(args[0]));
        System.out.println("Binance Chain stand-in listening on 127.0.0.1:" + server.getPort());
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(server.command(line.trim().split("\\s+")));
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    public String command(String... words) {
        try {
            if (words[0].equals("fund") && words.length >= 3) {
                fund(words[1], words.length > 3 ? words[3] : BNB, Long.parseLong(words[2]));
                return "ok";
            } else if (words[0].equals("token") && words.length >= 3) {
                issue(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                return "ok";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: fund ADDRESS UNITS [SYMBOL] (units of 1e-8, BNB by default) | token SYMBOL NAME";
    }

    /** Lists a BEP2 token, e.g. "XYZ-123". */
    public synchronized void issue(String symbol, String name) {
        mTokens.put(symbol, name);
    }

    /** Credits the address with units (1e-8) of BNB or of an issued token, as a genesis allocation would. */
    public synchronized void fund(String address, String symbol, long units) {
        Crypto.decodeAddress(address); // checks the address
        if (!symbol.equals(BNB) && !mTokens.containsKey(symbol)) {
            throw new IllegalArgumentException("unknown token " + symbol);
        }
        account(address).balances.merge(symbol, units, Long::sum);
    }

    private Account account(String address) {
        return mAccounts.computeIfAbsent(address, a -> new Account(mAccounts.size() + 1));
    }

    // requests

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            int api = path.indexOf("/api/v1/");
            if (api < 0) {
                throw new IllegalArgumentException("no such call " + path);
            }
            Map<String, String> query = WebServicesStandIn.query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(path.substring(api + 8), query, body);
            }
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("code", 404).put("message", "account not found").toString();
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("code", CODE_INVALID).put("message", String.valueOf(e.getMessage())).toString();
        }
        WebServicesStandIn.respond(exchange, status, reply);
    }

    private String answer(String call, Map<String, String> query, String body) {
        if (call.equals("node-info")) {
            // Only the network and the latest block height are sent; the api-server's node-info
            // also carries node and validator details.
            return new JSONObject().put("node_info", new JSONObject().put("network", CHAIN_ID))
                    .put("sync_info", new JSONObject().put("latest_block_height", mHeight)).toString();
        } else if (call.startsWith("account/")) {
            String address = call.substring(8);
            Account account = mAccounts.get(address);
            if (account == null) {
                return null;
            }
            JSONArray balances = new JSONArray();
            account.balances.forEach((symbol, units) -> balances.put(new JSONObject().put("symbol", symbol)
                    .put("free", decimal(units)).put("locked", decimal(0)).put("frozen", decimal(0))));
            return new JSONObject().put("account_number", account.number).put("address", address)
                    .put("sequence", account.sequence).put("balances", balances).toString();
        } else if (call.equals("transactions")) {
            String address = query.get("address");
            // Only address and startTime are read. endTime, txType, limit and offset are ignored,
            // so every matching transfer comes back in one answer, whereas the api-server pages
            // its results.
            long startTime = Long.parseLong(query.getOrDefault("startTime", "0"));
            JSONArray txs = new JSONArray();
            for (int i = mTransactions.size() - 1; i >= 0; i--) {
                JSONObject tx = mTransactions.get(i);
                if ((address.equals(tx.getString("fromAddr")) || address.equals(tx.getString("toAddr")))
                        && tx.getLong("time") >= startTime) {
                    JSONObject copy = new JSONObject(tx.toString());
                    copy.remove("time");
                    txs.put(copy);
                }
            }
            return new JSONObject().put("total", txs.length()).put("tx", txs).toString();
        } else if (call.equals("tokens")) {
            int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
            JSONArray tokens = new JSONArray();
            mTokens.forEach((symbol, name) -> {
                if (tokens.length() < limit) {
                    // Each entry carries just the symbol, the name and the original symbol, and
                    // any offset is ignored; the api-server's token list also gives the total
                    // supply, the owner and whether the token is mintable.
                    tokens.put(new JSONObject().put("symbol", symbol).put("name", name)
                            .put("original_symbol", symbol.split("-")[0]));
                }
            });
            return tokens.toString();
        } else if (call.equals("broadcast")) {
            return new JSONArray().put(broadcast(Hex.decode(body.trim()))).toString();
        }
        throw new IllegalArgumentException("no such call " + call);
    }

    // broadcast

    private JSONObject broadcast(byte[] raw) {
        byte[] stdTx = unwrap(raw);
        String hash = Utils.HEX.encode(Sha256Hash.hash(stdTx)).toUpperCase();
        Map<Integer, List<Object>> tx = fields(stripPrefix(stdTx, MessageType.StdTx));
        List<Object> msgs = tx.getOrDefault(1, List.of());
        List<Object> signatures = tx.getOrDefault(2, List.of());
        // Only a single Send message with a single signature is accepted here; the chain also
        // accepts other message types.
        if (msgs.size() != 1 || signatures.size() != 1) {
            throw new IllegalArgumentException("one message and one signature expected");
        }
        Map<Integer, List<Object>> send = fields(stripPrefix((byte[]) msgs.get(0), MessageType.Send));
        List<InputOutput> inputs = inputsOutputs(send.getOrDefault(1, List.of()));
        List<InputOutput> outputs = inputsOutputs(send.getOrDefault(2, List.of()));
        Map<Integer, List<Object>> signature = fields((byte[]) signatures.get(0));
        byte[] pubKey = stripPrefix(bytes(signature, 1), MessageType.PubKey);
        byte[] sig = bytes(signature, 2);
        long accountNumber = number(signature, 3);
        long sequence = number(signature, 4);
        String memo = new String(bytes(tx, 3), StandardCharsets.UTF_8);
        byte[] data = bytes(tx, 5);
        if (pubKey.length != 34 || pubKey[0] != 33 || sig.length != 64 || inputs.size() != 1) {
            throw new IllegalArgumentException("malformed signature or transfer");
        }
        pubKey = Arrays.copyOfRange(pubKey, 1, 34);

        SignData signData = new SignData();
        signData.setChainId(CHAIN_ID);
        signData.setAccountNumber(String.valueOf(accountNumber));
        signData.setSequence(String.valueOf(sequence));
        signData.setMsgs(new TransferMessage[]{new TransferMessage(inputs, outputs)});
        signData.setMemo(memo);
        signData.setSource(String.valueOf(number(tx, 4)));
        signData.setData(data.length > 0 ? data : null);
        byte[] signBytes;
        try {
            signBytes = EncodeUtils.toJsonEncodeBytes(signData);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        ECKey.ECDSASignature ecSignature = new ECKey.ECDSASignature(
                new BigInteger(1, Arrays.copyOfRange(sig, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)));
        String from = inputs.get(0).getAddress();
        Account account = mAccounts.get(from);
        if (!ecSignature.isCanonical() || !ECKey.verify(Sha256Hash.hash(signBytes), ecSignature, pubKey)) {
            return refused(hash, CODE_UNAUTHORIZED, "signature verification failed");
        } else if (!from.equals(address(Utils.sha256hash160(pubKey)))) {
            return refused(hash, CODE_UNAUTHORIZED, "signer is not the input's address " + from);
        } else if (account == null || account.number != accountNumber) {
            return refused(hash, CODE_UNAUTHORIZED, "Invalid account number");
        } else if (account.sequence != sequence) {
            return refused(hash, CODE_UNAUTHORIZED, "Invalid sequence. Got " + sequence + ", expected "
                    + account.sequence);
        }
        Map<String, Long> moved = new TreeMap<>();
        inputs.get(0).getCoins().forEach(coin -> moved.merge(coin.getDenom(), coin.getAmount(), Long::sum));
        Map<String, Long> received = new TreeMap<>();
        outputs.forEach(output -> output.getCoins().forEach(c -> received.merge(c.getDenom(), c.getAmount(), Long::sum)));
        if (!moved.equals(received) || moved.values().stream().anyMatch(amount -> amount <= 0)) {
            return refused(hash, CODE_INVALID, "inputs and outputs do not match");
        }
        Map<String, Long> needed = new TreeMap<>(moved);
        needed.merge(BNB, FEE, Long::sum);
        for (Map.Entry<String, Long> coin : needed.entrySet()) {
            long has = account.balances.getOrDefault(coin.getKey(), 0L);
            if (has < coin.getValue()) {
                return refused(hash, CODE_INSUFFICIENT_COINS, "insufficient coins: " + decimal(has) + " "
                        + coin.getKey() + " < " + decimal(coin.getValue()) + " " + coin.getKey());
            }
        }

        needed.forEach((symbol, amount) -> account.balances.merge(symbol, -amount, Long::sum));
        account.sequence++;
        // The height goes up once for each accepted transfer, and the balances have already
        // changed before the answer is sent; the chain produces its blocks independently of
        // broadcasts.
        mHeight++;
        long now = System.currentTimeMillis();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (InputOutput output : outputs) {
            for (Token coin : output.getCoins()) {
                account(output.getAddress()).balances.merge(coin.getDenom(), coin.getAmount(), Long::sum);
                mTransactions.add(new JSONObject().put("txHash", hash).put("blockHeight", mHeight).put("code", 0)
                        .put("txType", "TRANSFER").put("fromAddr", from).put("toAddr", output.getAddress())
                        .put("txAsset", coin.getDenom()).put("value", decimal(coin.getAmount()))
                        .put("txFee", decimal(FEE)).put("memo", memo).put("timeStamp", iso.format(new Date(now)))
                        .put("time", now));
            }
        }
        return new JSONObject().put("code", 0).put("hash", hash).put("log", "Msg 0: ").put("ok", true);
    }

    private static JSONObject refused(String hash, int code, String log) {
        return new JSONObject().put("code", code).put("hash", hash).put("log", log).put("ok", false);
    }

    /** The StdTx of a uvarint length-prefixed one. */
    private static byte[] unwrap(byte[] raw) {
        try {
            CodedInputStream in = CodedInputStream.newInstance(raw);
            int length = in.readUInt32();
            if (length != raw.length - in.getTotalBytesRead()) {
                throw new IllegalArgumentException("length prefix " + length + " does not match the body");
            }
            return in.readRawBytes(length);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] stripPrefix(byte[] message, MessageType type) {
        byte[] prefix = type.getTypePrefixBytes();
        if (message.length < prefix.length || !Arrays.equals(Arrays.copyOf(message, prefix.length), prefix)) {
            throw new IllegalArgumentException("not a " + type + " message");
        }
        return Arrays.copyOfRange(message, prefix.length, message.length);
    }

    /** The fields of a protobuf message: varints as Long, length-delimited ones as byte[]. */
    private static Map<Integer, List<Object>> fields(byte[] message) {
        Map<Integer, List<Object>> fields = new HashMap<>();
        try {
            CodedInputStream in = CodedInputStream.newInstance(message);
            for (int tag; (tag = in.readTag()) != 0; ) {
                Object value;
                switch (tag & 7) {
                    case 0: value = in.readInt64(); break;
                    case 2: value = in.readByteArray(); break;
                    default: throw new IllegalArgumentException("unexpected wire type in tag " + tag);
                }
                fields.computeIfAbsent(tag >>> 3, f -> new ArrayList<>()).add(value);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return fields;
    }

    private static byte[] bytes(Map<Integer, List<Object>> fields, int field) {
        return fields.containsKey(field) ? (byte[]) fields.get(field).get(0) : new byte[0];
    }

    private static long number(Map<Integer, List<Object>> fields, int field) {
        return fields.containsKey(field) ? (Long) fields.get(field).get(0) : 0;
    }

    private static List<InputOutput> inputsOutputs(List<Object> encoded) {
        List<InputOutput> result = new ArrayList<>();
        for (Object io : encoded) {
            Map<Integer, List<Object>> fields = fields((byte[]) io);
            List<Token> coins = new ArrayList<>();
            for (Object coin : fields.getOrDefault(2, List.of())) {
                Map<Integer, List<Object>> token = fields((byte[]) coin);
                coins.add(new Token(new String(bytes(token, 1), StandardCharsets.UTF_8), number(token, 2)));
            }
            result.add(new InputOutput(address(bytes(fields, 1)), coins));
        }
        return result;
    }

    private static String address(byte[] hash) {
        return Bech32.encode("bnb", Crypto.convertBits(hash, 0, hash.length, 8, 5, true));
    }

    private static String decimal(long units) {
        return new BigDecimal(units).movePointLeft(8).setScale(8).toPlainString();
    }
}
