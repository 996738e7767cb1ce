/*
 * Stand-in for algod, the Algorand node, in its v1 REST API as algosdk 1.4.1's AlgodApi calls it
 * (AlgorandServerClient):
 * GET /v1/account/{address}, /v1/account/{address}/transactions?firstRound=&lastRound=, /v1/block/{round} and
 * /v1/transactions/params, POST /v1/transactions (a msgpack signed transaction, application/x-binary) -> {"txId"}.
 * Whatever comes before /v1/ in the path is ignored and "//" counts as "/" (the client's base URL may end in "/" or
 * carry a path).
 * One ledger in memory keeps the balances, the blocks and the payments. A broadcast is decoded and checked as algod
 * does: a single-signature payment whose ed25519 signature (BouncyCastle) verifies against the sender over "TX" and
 * the canonical msgpack of the transaction; the genesis, the validity rounds (first <= next round <= last, at most
 * 1000 rounds), the fee (at least 1000 microAlgos and the fee per byte of its size), the funds and the minimum
 * balance of 0.1 ALGO of both parties. Then it goes into a new block at once. Errors answer HTTP 400 and the reason.
 */
package standin;

import com.algorand.algosdk.crypto.Address;
import com.algorand.algosdk.util.Encoder;
import com.evrevia.core.crypto.ed25519.Ed25519Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;

public class AlgodStandIn implements Closeable {
    public static final String GENESIS_ID = "mainnet-v1.0";
    public static final byte[] GENESIS_HASH =
            Base64.getDecoder().decode("wGHE2Pwdvd7S12BL5FaOP20EGYesN73ktiC1qzkkit8=");
    private static final BigInteger MIN_FEE = BigInteger.valueOf(1000);
    private static final BigInteger FEE_PER_BYTE = BigInteger.ONE;
    private static final BigInteger MIN_BALANCE = BigInteger.valueOf(100_000);
    private static final int MAX_TXN_LIFE = 1000;

    private final HttpServer mServer;
    /**
     * The ledger is held only in memory and is lost when the process stops, whereas algod keeps
     * its ledger on disk; an address missing from the map reads as a zero balance.
     */
    private final Map<String, BigInteger> mBalances = new HashMap<>();
    private final List<JSONObject> mTransactions = new ArrayList<>();
    /** Block i: {round, timestamp, hash, previousBlockHash}. */
    private final List<JSONObject> mBlocks = new ArrayList<>();

    public AlgodStandIn(int port) throws IOException {
        addBlock();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Usage: AlgodStandIn PORT [ADDRESS=MICROALGOS ...] */
    public static void main(String[] args) throws IOException {
        AlgodStandIn server = new AlgodStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] funding = args[i].split("=");
            server.fund(funding[0], new BigInteger(funding[1]));
        }
        System.out.println("algod stand-in listening on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Credits the address (as a genesis allocation would). */
    public synchronized void fund(String address, BigInteger microAlgos) {
        mBalances.merge(account(address), microAlgos, BigInteger::add);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private long round() {
        return mBlocks.size() - 1;
    }

    private void addBlock() {
        JSONObject last = mBlocks.isEmpty() ? null : mBlocks.get(mBlocks.size() - 1);
        byte[] previous = last == null ? GENESIS_HASH : Base64.getDecoder().decode(last.getString("hash"));
        long timestamp = Math.max(last == null ? 0 : last.getLong("timestamp") + 1, System.currentTimeMillis() / 1000);
        // A block hash here covers only the previous block's hash and the timestamp, not a full
        // block header as algod's do, and a block records no transactions.
        byte[] hash = Ed25519Utils.get256HashBytes(previous, Long.toString(timestamp).getBytes(StandardCharsets.UTF_8));
        mBlocks.add(new JSONObject().put("round", mBlocks.size()).put("timestamp", timestamp)
                .put("previousBlockHash", Base64.getEncoder().encodeToString(previous))
                .put("hash", Base64.getEncoder().encodeToString(hash)));
    }

    private static String account(String address) {
        try {
            return new Address(address).toString(); // checks the checksum
        } catch (IllegalArgumentException | NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("failed to parse the address " + address + ": " + e.getMessage());
        }
    }

    private BigInteger balance(String address) {
        return mBalances.getOrDefault(address, BigInteger.ZERO);
    }

    // requests

    private void handle(HttpExchange exchange) throws IOException {
        // No X-Algo-API-Token header is read, so every request is served; algod refuses requests
        // that lack its API token.
        int status = 200;
        String reply;
        try {
            // the raw target: a URI would read "//v1/..." as the authority "v1"
            String[] target = exchange.getRequestURI().toString().split("\\?", 2);
            String path = target[0].replaceAll("/+", "/");
            int v1 = path.indexOf("/v1/");
            reply = answer(exchange.getRequestMethod(), v1 < 0 ? path : path.substring(v1 + 4),
                    query(target.length > 1 ? target[1] : null), exchange.getRequestBody().readAllBytes()).toString();
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("message", String.valueOf(e.getMessage())).toString();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return query;
    }

    private synchronized JSONObject answer(String method, String path, Map<String, String> query, byte[] body) {
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("transactions")) {
            return new JSONObject().put("txId", applyTransaction(body));
        } else if (method.equals("GET") && path.equals("transactions/params")) {
            // consensusVersion is a fixed name here, not one of algod's protocol version strings,
            // and lastRound moves only when a payment is accepted.
            return new JSONObject().put("fee", FEE_PER_BYTE).put("genesisID", GENESIS_ID)
                    .put("genesishashb64", Base64.getEncoder().encodeToString(GENESIS_HASH))
                    .put("lastRound", round()).put("consensusVersion", "standin");
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("block")) {
            int round = Integer.parseInt(parts[1]);
            if (round < 0 || round > round()) {
                throw new IllegalArgumentException("no block " + round + ": the last round is " + round());
            }
            return mBlocks.get(round);
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("account")) {
            String address = account(parts[1]);
            // Rewards are always zero and the status is always Offline here, whereas algod reports
            // the rewards an account has earned and its actual participation status.
            return new JSONObject().put("round", round()).put("address", address).put("amount", balance(address))
                    .put("amountwithoutpendingrewards", balance(address)).put("pendingrewards", 0).put("rewards", 0)
                    .put("status", "Offline");
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("account")
                && parts[2].equals("transactions")) {
            String address = account(parts[1]);
            long first = Long.parseLong(query.getOrDefault("firstRound", "0"));
            long last = Long.parseLong(query.getOrDefault("lastRound", Long.toString(round())));
            JSONArray txs = new JSONArray();
            for (JSONObject tx : mTransactions) {
                long round = tx.getLong("round");
                boolean party = tx.getString("from").equals(address)
                        || tx.getJSONObject("payment").getString("to").equals(address);
                if (party && round >= first && round <= last) {
                    txs.put(tx);
                }
            }
            return new JSONObject().put("transactions", txs);
        }
        throw new IllegalArgumentException("unsupported request " + method + " /v1/" + path);
    }

    // broadcast

    /** Checks the signed transaction against the ledger and puts it into a new block: its id. */
    private String applyTransaction(byte[] raw) {
        Map<String, Value> signed = fields(raw, "signed transaction");
        // algod also accepts multisignature and logic-signature transactions; here both are
        // refused, as are transactions with no signature.
        if (signed.containsKey("msig") || signed.containsKey("lsig") || !signed.containsKey("sig")) {
            throw new IllegalArgumentException("only single-signature transactions are served");
        }
        Map<String, Value> txn = fields(signed.get("txn"), "transaction");
        byte[] message = canonical(signed.get("txn"), "TX".getBytes(StandardCharsets.US_ASCII));
        byte[] sender = bytes(txn, "snd", 32);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(sender, 0));
        verifier.update(message, 0, message.length);
        String from = new Address(sender).toString();
        if (!verifier.verifySignature(bytes(signed, "sig", 64))) {
            throw new IllegalArgumentException("invalid signature: the transaction of " + from
                    + " is not signed by its key");
        }
        String txId = Encoder.encodeToBase32StripPad(Ed25519Utils.get256HashBytes(message));
        for (JSONObject tx : mTransactions) {
            if (tx.getString("tx").equals(txId)) {
                throw new IllegalArgumentException("transaction already in ledger: " + txId);
            }
        }
        // algod also accepts key registration, asset and other transaction types, and payments
        // that close the remainder to another account; here only plain payments pass.
        if (!"pay".equals(string(txn, "type")) || txn.containsKey("close")) {
            throw new IllegalArgumentException("only payments without close are served, not " + string(txn, "type"));
        }
        if (!Arrays.equals(bytes(txn, "gh", 32), GENESIS_HASH)
                || (txn.containsKey("gen") && !GENESIS_ID.equals(string(txn, "gen")))) {
            throw new IllegalArgumentException("transaction of another network: " + string(txn, "gen"));
        }
        long first = number(txn, "fv").longValueExact();
        long last = number(txn, "lv").longValueExact();
        long next = round() + 1;
        if (last - first > MAX_TXN_LIFE || first > last) {
            throw new IllegalArgumentException("transaction window size excessive: " + first + " to " + last);
        }
        if (next < first || next > last) {
            throw new IllegalArgumentException("txn dead or not yet valid: round " + next + " outside " + first
                    + "-" + last);
        }
        BigInteger fee = number(txn, "fee");
        BigInteger minFee = MIN_FEE.max(FEE_PER_BYTE.multiply(BigInteger.valueOf(raw.length)));
        if (fee.compareTo(minFee) < 0) {
            throw new IllegalArgumentException("transaction had fee " + fee + ", which is less than the minimum "
                    + minFee);
        }
        if (txn.containsKey("note") && bytes(txn, "note", -1).length > 1024) {
            throw new IllegalArgumentException("note longer than 1024 bytes");
        }
        String to = new Address(bytes(txn, "rcv", 32)).toString();
        BigInteger amount = number(txn, "amt");
        BigInteger left = balance(from).subtract(amount).subtract(fee);
        BigInteger received = balance(to).add(from.equals(to) ? amount.negate().subtract(fee) : amount);
        if (left.compareTo(MIN_BALANCE) < 0 || received.compareTo(MIN_BALANCE) < 0) {
            throw new IllegalArgumentException("overspend or below the minimum balance of " + MIN_BALANCE + ": " + from
                    + " has " + balance(from) + ", pays " + amount + " and fee " + fee + "; " + to + " would have "
                    + received);
        }
        mBalances.put(from, left);
        if (!from.equals(to)) {
            mBalances.put(to, received);
        }
        // Rounds advance only here, one block per accepted payment. The Algorand network adds a
        // round every few seconds whether or not there are transactions, so here a validity window
        // cannot lapse while nothing is sent.
        addBlock();
        JSONObject json = new JSONObject().put("type", "pay").put("tx", txId).put("from", from).put("fee", fee)
                .put("first-round", first).put("last-round", last).put("round", round()).put("fromrewards", 0)
                .put("payment", new JSONObject().put("to", to).put("amount", amount).put("torewards", 0))
                .put("genesisID", GENESIS_ID).put("genesishashb64", Base64.getEncoder().encodeToString(GENESIS_HASH));
        if (txn.containsKey("note")) {
            json.put("noteb64", Base64.getEncoder().encodeToString(bytes(txn, "note", -1)));
        }
        mTransactions.add(json);
        return txId;
    }

    // msgpack

    private static Map<String, Value> fields(byte[] raw, String what) {
        try {
            return fields(MessagePack.newDefaultUnpacker(raw).unpackValue(), what);
        } catch (IOException e) {
            throw new IllegalArgumentException("not a msgpack " + what + ": " + e.getMessage());
        }
    }

    private static Map<String, Value> fields(Value value, String what) {
        if (value == null || !value.isMapValue()) {
            throw new IllegalArgumentException("not a msgpack " + what);
        }
        Map<String, Value> fields = new TreeMap<>();
        value.asMapValue().map().forEach((key, field) -> fields.put(key.asStringValue().asString(), field));
        return fields;
    }

    private static byte[] bytes(Map<String, Value> fields, String key, int length) {
        Value value = fields.get(key);
        if (value == null || !value.isBinaryValue()
                || (length >= 0 && value.asBinaryValue().asByteArray().length != length)) {
            throw new IllegalArgumentException("field " + key + " is no " + (length >= 0 ? length + "-byte " : "")
                    + "binary");
        }
        return value.asBinaryValue().asByteArray();
    }

    private static BigInteger number(Map<String, Value> fields, String key) {
        Value value = fields.get(key);
        return value == null ? BigInteger.ZERO : value.asIntegerValue().asBigInteger();
    }

    private static String string(Map<String, Value> fields, String key) {
        Value value = fields.get(key);
        return value == null ? null : value.asStringValue().asString();
    }

    /** The prefix and the canonical encoding of a value: maps with sorted keys and no empty fields, least integers. */
    private static byte[] canonical(Value value, byte[] prefix) {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            packer.writePayload(prefix);
            pack(value, packer);
            return packer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pack(Value value, MessageBufferPacker packer) throws IOException {
        if (value.isMapValue()) {
            Map<String, Value> fields = fields(value, "map");
            fields.values().removeIf(AlgodStandIn::isEmpty);
            packer.packMapHeader(fields.size());
            for (Map.Entry<String, Value> field : fields.entrySet()) {
                packer.packString(field.getKey());
                pack(field.getValue(), packer);
            }
        } else if (value.isArrayValue()) {
            packer.packArrayHeader(value.asArrayValue().size());
            for (Value item : value.asArrayValue()) {
                pack(item, packer);
            }
        } else if (value.isIntegerValue()) {
            packer.packBigInteger(value.asIntegerValue().asBigInteger());
        } else {
            packer.packValue(value);
        }
    }

    private static boolean isEmpty(Value value) {
        return value.isNilValue() || (value.isBooleanValue() && !value.asBooleanValue().getBoolean())
                || (value.isIntegerValue() && value.asIntegerValue().asBigInteger().signum() == 0)
                || (value.isRawValue() && value.asRawValue().asByteArray().length == 0)
                || (value.isMapValue() && value.asMapValue().size() == 0)
                || (value.isArrayValue() && value.asArrayValue().size() == 0);
    }
}
