/*
 * Stand-in for an ARK Core node's public REST API (v2) as ArkServerClient and the wallet's ark.api classes call it:
 * GET node/status, node/configuration, node/fees, wallets/{address}, wallets/{address}/transactions?page&limit,
 * blocks/{id}, and POST transactions {"transactions":[v1 transactions as JSON]}. Whatever comes before those paths
 * (e.g. /api/) is ignored.
 * One chain in memory keeps the balances, the blocks and the transfers. A broadcast transfer (type 0, version 1, this
 * network) is checked as ARK Core does: its bytes (type, timestamp, sender key, recipient, vendor field of at most 64
 * bytes, amount, fee) give its id, and its DER secp256k1 signature (bitcoinj's ECKey, low S) must verify against
 * the sender's key over their SHA-256; its timestamp may be at most an hour ahead of the network time and at most
 * six hours behind; the fee at least the static 0.1 ARK; amount and fee within the sender's balance; an id once.
 * An accepted transfer goes into a new block at once. fund() pays an address from the genesis wallet with a transfer
 * signed by the genesis key, through the same checks.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.SignatureDecodeException;
import org.bitcoinj.core.Utils;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArkStandIn implements Closeable {
    public static final int NETWORK = 23;
    /** 2017-03-21 13:00:00 UTC, the start of ARK time. */
    public static final long EPOCH = 1490101200L;
    public static final long TRANSFER_FEE = 10_000_000L;
    private static final long MAX_AHEAD = 3600;
    private static final long MAX_AGE = 21600;
    private static final ECKey GENESIS = ECKey.fromPrivate(Sha256Hash.hash("ark stand-in genesis".getBytes()));

    private final HttpServer mServer;
    private final Map<String, Long> mBalances = new HashMap<>();
    private final Map<String, String> mPublicKeys = new HashMap<>();
    /** The transfers by id, in the order of the chain, each with its blockId. */
    private final Map<String, JSONObject> mTransactions = new LinkedHashMap<>();
    /** Block i: {id, height, timestamp, transactions}. */
    private final List<JSONObject> mBlocks = new ArrayList<>();

    public ArkStandIn(int port) throws IOException {
        mBalances.put(address(GENESIS.getPubKey()), 125_000_000L * 100_000_000L);
        addBlock(0);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Usage: ArkStandIn PORT [ADDRESS=ARKTOSHI ...] */
    public static void main(String[] args) throws IOException {
        ArkStandIn server = new ArkStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] funding = args[i].split("=");
            server.fund(funding[0], Long.parseLong(funding[1]));
        }
        System.out.println("ARK Core stand-in listening on 127.0.0.1:" + server.getPort() + ", API under /api/");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** Pays the address from the genesis wallet; answers the transfer's id. */
    public synchronized String fund(String address, long arktoshi) {
        JSONObject tx = new JSONObject().put("type", 0).put("version", 1).put("network", NETWORK)
                .put("amount", arktoshi).put("fee", TRANSFER_FEE).put("recipientId", address)
                .put("timestamp", now()).put("senderPublicKey", Utils.HEX.encode(GENESIS.getPubKey()));
        byte[] unsigned = bytes(tx, new byte[0]);
        byte[] signature = GENESIS.sign(Sha256Hash.of(unsigned)).encodeToDER();
        tx.put("signature", Utils.HEX.encode(signature)).put("id", Utils.HEX.encode(Sha256Hash.hash(bytes(tx, signature))));
        return accept(tx);
    }

    private static long now() {
        return Instant.now().getEpochSecond() - EPOCH;
    }

    private void addBlock(int transactions) {
        long height = mBlocks.size() + 1;
        String previous = mBlocks.isEmpty() ? "" : mBlocks.get(mBlocks.size() - 1).getString("id");
        // Here a block id is a hash of the previous id, the height and the current time, and no
        // delegate signs the block; ARK Core derives a block's id from the block's serialized
        // bytes.
        String id = Utils.HEX.encode(Sha256Hash.hash((previous + height + now()).getBytes(StandardCharsets.UTF_8)));
        mBlocks.add(new JSONObject().put("id", id).put("height", height).put("previous", previous)
                .put("transactions", transactions).put("timestamp", timestamp(now())));
    }

    private static JSONObject timestamp(long arkTime) {
        return new JSONObject().put("epoch", arkTime).put("unix", EPOCH + arkTime)
                .put("human", Instant.ofEpochSecond(EPOCH + arkTime).toString());
    }

    static String address(byte[] publicKey) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        byte[] hash = new byte[20];
        digest.update(publicKey, 0, publicKey.length);
        digest.doFinal(hash, 0);
        return Base58.encodeChecked(NETWORK, hash);
    }

    /** The v1 bytes of a transfer, its signature at the end. */
    private static byte[] bytes(JSONObject tx, byte[] signature) {
        byte[] vendor = tx.optString("vendorField", "").getBytes(StandardCharsets.UTF_8);
        if (vendor.length > 64) {
            throw new IllegalArgumentException("Vendor field of " + vendor.length + " bytes, at most 64");
        }
        byte[] recipient = Base58.decodeChecked(tx.getString("recipientId"));
        if (recipient.length != 21 || recipient[0] != NETWORK) {
            throw new IllegalArgumentException("Recipient " + tx.getString("recipientId") + " is not on this network");
        }
        return ByteBuffer.allocate(1 + 4 + 33 + 21 + 64 + 8 + 8 + signature.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) tx.getInt("type")).putInt(tx.getInt("timestamp"))
                .put(Utils.HEX.decode(tx.getString("senderPublicKey"))).put(recipient)
                .put(vendor).put(new byte[64 - vendor.length])
                .putLong(tx.getLong("amount")).putLong(tx.getLong("fee")).put(signature).array();
    }

    /** Checks the transfer as ARK Core does, then puts it into a new block; answers its id. */
    private synchronized String accept(JSONObject tx) {
        if (tx.getInt("type") != 0 || tx.optInt("version", 1) != 1 || tx.optInt("network", NETWORK) != NETWORK) {
            throw new IllegalArgumentException("Only v1 transfers of network " + NETWORK + " are served");
        }
        byte[] publicKey = Utils.HEX.decode(tx.getString("senderPublicKey"));
        ECKey sender = ECKey.fromPublicOnly(publicKey);
        byte[] signature = Utils.HEX.decode(tx.getString("signature"));
        String id = Utils.HEX.encode(Sha256Hash.hash(bytes(tx, signature)));
        if (!id.equals(tx.optString("id"))) {
            throw new IllegalArgumentException("Invalid transaction id " + tx.optString("id"));
        }
        ECKey.ECDSASignature ecdsa;
        try {
            ecdsa = ECKey.ECDSASignature.decodeFromDER(signature);
        } catch (SignatureDecodeException e) {
            throw new IllegalArgumentException("Not a DER signature: " + tx.getString("signature"));
        }
        if (!ecdsa.isCanonical() || !sender.verify(Sha256Hash.of(bytes(tx, new byte[0])), ecdsa)) {
            throw new IllegalArgumentException("Failed to verify the signature of " + id);
        }
        if (mTransactions.containsKey(id)) {
            throw new IllegalArgumentException("Transaction " + id + " is already in the blockchain");
        }
        long age = now() - tx.getInt("timestamp");
        if (age < -MAX_AHEAD || age > MAX_AGE) {
            throw new IllegalArgumentException("Transaction " + id + " has a timestamp " + (age < 0 ? "in the future"
                    : "too old") + ": " + tx.getInt("timestamp"));
        }
        long amount = tx.getLong("amount");
        long fee = tx.getLong("fee");
        if (amount <= 0 || fee < TRANSFER_FEE) {
            throw new IllegalArgumentException("Transfer of " + amount + " with a fee of " + fee + ", the fee at least "
                    + TRANSFER_FEE);
        }
        String from = address(publicKey);
        long balance = mBalances.getOrDefault(from, 0L);
        if (BigInteger.valueOf(amount).add(BigInteger.valueOf(fee)).compareTo(BigInteger.valueOf(balance)) > 0) {
            throw new IllegalArgumentException("Insufficient balance in the wallet " + from);
        }
        mBalances.put(from, balance - amount - fee);
        mBalances.merge(tx.getString("recipientId"), amount, Long::sum);
        mPublicKeys.put(from, tx.getString("senderPublicKey"));
        // Each accepted transfer gets a block of its own at once, so its block id, height and
        // confirmations exist when the id is returned; an ARK Core node only adds a broadcast
        // transfer to its pool and forges it later, in blocks that can hold many transactions.
        addBlock(1);
        JSONObject block = mBlocks.get(mBlocks.size() - 1);
        mTransactions.put(id, new JSONObject(tx.toString()).put("blockId", block.getString("id"))
                .put("height", block.getLong("height")).put("sender", from));
        return id;
    }

    // requests

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String[] target = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").split("/");
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestMethod().equals("POST") && target[target.length - 1].equals("transactions")) {
                reply = broadcast(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONArray("transactions"));
                status = reply.getJSONObject("data").getJSONArray("accept").length() == 0 ? 422 : 200;
            } else {
                reply = answer(target, query == null ? "" : query);
            }
        } catch (RuntimeException e) {
            status = e instanceof IndexOutOfBoundsException ? 404 : 400;
            reply = new JSONObject().put("statusCode", status).put("error", status == 404 ? "Not Found" : "Bad Request")
                    .put("message", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject broadcast(JSONArray transactions) {
        JSONArray accepted = new JSONArray();
        JSONArray invalid = new JSONArray();
        JSONObject errors = new JSONObject();
        for (int i = 0; i < transactions.length(); i++) {
            JSONObject tx = transactions.getJSONObject(i);
            try {
                accepted.put(accept(tx));
            } catch (RuntimeException e) {
                invalid.put(tx.optString("id"));
                errors.put(tx.optString("id"), new JSONArray().put(new JSONObject().put("type", "ERR_APPLY")
                        .put("message", String.valueOf(e.getMessage()))));
            }
        }
        return new JSONObject().put("data", new JSONObject().put("accept", accepted).put("broadcast", accepted)
                .put("excess", new JSONArray()).put("invalid", invalid)).put("errors", errors);
    }

    /** The answer to GET .../{resource}/...; an IndexOutOfBoundsException for what is not found. */
    private synchronized JSONObject answer(String[] path, String query) {
        int at = 0;
        while (at < path.length && !path[at].matches("node|wallets|blocks")) {
            at++;
        }
        String resource = path[at];
        String name = path[at + 1];
        if (resource.equals("node") && name.equals("status")) {
            return new JSONObject().put("data", new JSONObject().put("synced", true).put("now", mBlocks.size())
                    .put("blocksCount", 0).put("timestamp", now()));
        } else if (resource.equals("node") && name.equals("configuration")) {
            // Only the token, symbol, version and a few constants are sent; an ARK Core node's
            // configuration also carries other fields, among them the nethash.
            return new JSONObject().put("data", new JSONObject().put("token", "ARK").put("symbol", "Ѧ")
                    .put("version", NETWORK).put("constants", new JSONObject().put("epoch", Instant.ofEpochSecond(EPOCH).toString())
                            .put("vendorFieldLength", 64).put("fees", new JSONObject().put("staticFees",
                                    new JSONObject().put("transfer", TRANSFER_FEE)))));
        } else if (resource.equals("node") && name.equals("fees")) {
            return fees();
        } else if (resource.equals("blocks")) {
            return new JSONObject().put("data", mBlocks.stream().filter(b -> b.getString("id").equals(name))
                    .findFirst().orElseThrow(() -> new IndexOutOfBoundsException("Block not found")));
        } else if (resource.equals("wallets") && mBalances.containsKey(name)) {
            if (path.length > at + 2 && path[at + 2].equals("transactions")) {
                return history(name, query);
            }
            return new JSONObject().put("data", new JSONObject().put("address", name)
                    .put("publicKey", mPublicKeys.get(name)).put("balance", Long.toString(mBalances.get(name))));
        }
        throw new IndexOutOfBoundsException(resource.equals("wallets") ? "Wallet not found" : "Not found");
    }

    /** The minimum, average and maximum fee of the transfers in the chain, the static fee when there are none. */
    private JSONObject fees() {
        long min = TRANSFER_FEE;
        long max = TRANSFER_FEE;
        long sum = 0;
        for (JSONObject tx : mTransactions.values()) {
            min = sum == 0 ? tx.getLong("fee") : Math.min(min, tx.getLong("fee"));
            max = sum == 0 ? tx.getLong("fee") : Math.max(max, tx.getLong("fee"));
            sum += tx.getLong("fee");
        }
        long avg = mTransactions.isEmpty() ? TRANSFER_FEE : sum / mTransactions.size();
        // These statistics cover every transfer in the chain, whatever its age, even though meta
        // reports 7 days; ARK Core works out fee statistics over recent days only.
        return new JSONObject().put("meta", new JSONObject().put("days", 7)).put("data", new JSONArray()
                .put(new JSONObject().put("type", 0).put("min", Long.toString(min)).put("avg", Long.toString(avg))
                        .put("max", Long.toString(max)).put("sum", Long.toString(sum))));
    }

    /** The wallet's transfers, the newest first, a page of them. */
    private JSONObject history(String address, String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            parameters.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // Only page and limit are read. Other query parameters that ARK Core accepts, such as
        // orderBy, are ignored, so the list always runs newest first.
        int page = Integer.parseInt(parameters.getOrDefault("page", "1"));
        int limit = Math.min(Integer.parseInt(parameters.getOrDefault("limit", "100")), 100);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject tx : mTransactions.values()) {
            if (tx.getString("sender").equals(address) || tx.getString("recipientId").equals(address)) {
                mine.add(0, tx);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++) {
            JSONObject tx = mine.get(i);
            data.put(new JSONObject().put("id", tx.getString("id")).put("blockId", tx.getString("blockId"))
                    .put("version", 1).put("type", 0).put("amount", tx.getLong("amount")).put("fee", tx.getLong("fee"))
                    .put("sender", tx.getString("sender")).put("senderPublicKey", tx.getString("senderPublicKey"))
                    .put("recipient", tx.getString("recipientId")).put("signature", tx.getString("signature"))
                    .put("vendorField", tx.optString("vendorField", null))
                    .put("confirmations", mBlocks.size() - tx.getLong("height") + 1)
                    .put("timestamp", timestamp(tx.getInt("timestamp"))));
        }
        int pages = Math.max(1, (mine.size() + limit - 1) / limit);
        return new JSONObject().put("meta", new JSONObject().put("count", data.length()).put("pageCount", pages)
                .put("totalCount", mine.size())).put("data", data);
    }
}
