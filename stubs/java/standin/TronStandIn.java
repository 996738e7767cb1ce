/*
 * Stands in for a Tron full node with the TronGrid API in front of it (the HTTP calls of TronApi), on one JDK
 * HttpServer at 127.0.0.1. It keeps a chain in memory: blocks, TRX and TRC10 balances, the TRC10 tokens, and the
 * transactions of each account.
 * - GET wallet/getnowblock: the head block {blockID, block_header: {raw_data}}; blockID is the height followed by
 *   bytes 8..32 of the SHA-256 of the header's raw_data, as the chain makes it;
 * - GET v1/accounts/{address}: {data: [{address, balance, assetV2, latest_opration_time, ...}]}, no data for an
 *   account the chain does not know; latest_opration_time moves on every change of the account;
 * - GET v1/accounts/{address}/transactions?fingerprint=&limit=: the account's transactions, oldest first, a page
 *   at a time; meta.fingerprint points at the next page and is left out on the last;
 * - GET walletsolidity/gettransactioninfobyid?value=TXID: the block of a transaction, {} when unknown;
 * - GET v1/assets?fingerprint=&limit=: the TRC10 tokens by id;
 * - POST wallet/broadcasttransaction: {raw_data, raw_data_hex, signature, txID}. It is accepted ({result: true, txid})
 *   only when txID is the SHA-256 of raw_data_hex, raw_data says what the hex says, the signer recovered from the
 *   secp256k1 signature is the contract's owner, the block reference names one of its blocks, it has not expired
 *   nor been seen, and the owner has the TRX or tokens it sends; else {code, message} and nothing changes. Each
 *   accepted transaction is mined into a block of its own at once. Bandwidth is free here: a transfer costs no fee.
 * Balances and tokens come from fund and issueAsset, or from the console (main, or the launcher's "tron.main ...").
 */
package standin;

import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.wallet.families.tron.TronBase58;
import com.evrevia.core.wallet.families.tron.TronUtils;
import com.google.common.primitives.Longs;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tron.protos.Contract;
import org.tron.protos.Protocol;

public class TronStandIn implements AutoCloseable {
    private static final String WITNESS = "41" + Hex.toHexString(Arrays.copyOf(Sha256Hash.hash(
            "standin witness".getBytes(StandardCharsets.UTF_8)), 20));
    private static final int BLOCK_VERSION = 30;
    private static final long MAX_EXPIRATION_MS = 24 * 3600 * 1000L;

    private final HttpServer mServer;
    private final List<Protocol.BlockHeader.raw> mBlocks = new ArrayList<>();
    /** By hex address (41...): TRX in sun, tokens by id, the time of the latest change. */
    private final Map<String, Long> mBalances = new HashMap<>();
    private final Map<String, Map<String, Long>> mAssetBalances = new HashMap<>();
    private final Map<String, Long> mOperationTimes = new HashMap<>();
    private final Map<String, JSONObject> mAssets = new TreeMap<>();
    /** Accepted transactions in the order mined, as the API lists them, and their info by id. */
    private final List<JSONObject> mTransactions = new ArrayList<>();
    private final Map<String, JSONObject> mInfos = new HashMap<>();

    public TronStandIn(int port) throws IOException {
        mine(new byte[32]);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** Credits the address (base58 or hex) with sun, or with units of the token when assetId is given. */
    public synchronized void fund(String address, long amount, String assetId) {
        String account = hexAddress(address);
        if (assetId == null) {
            mBalances.merge(account, amount, Long::sum);
        } else if (mAssets.containsKey(assetId)) {
            mBalances.putIfAbsent(account, 0L);
            mAssetBalances.computeIfAbsent(account, a -> new TreeMap<>()).merge(assetId, amount, Long::sum);
        } else {
            throw new IllegalArgumentException("no token " + assetId);
        }
        touch(account);
    }

    /** Lists a TRC10 token: its id (digits), name, abbreviation and decimals. */
    public synchronized void issueAsset(String id, String name, String abbr, int precision) {
        mAssets.put(id, new JSONObject().put("id", id).put("name", name).put("abbr", abbr).put("precision", precision));
    }

    // the chain

    private Protocol.BlockHeader.raw head() {
        return mBlocks.get(mBlocks.size() - 1);
    }

    private static byte[] blockId(Protocol.BlockHeader.raw block) {
        byte[] id = Sha256Hash.hash(block.toByteArray());
        System.arraycopy(Longs.toByteArray(block.getNumber()), 0, id, 0, 8);
        return id;
    }

    private Protocol.BlockHeader.raw mine(byte[] txTrieRoot) {
        Protocol.BlockHeader.raw.Builder block = Protocol.BlockHeader.raw.newBuilder()
                .setTimestamp(System.currentTimeMillis()).setTxTrieRoot(ByteString.copyFrom(txTrieRoot))
                .setWitnessAddress(ByteString.copyFrom(Hex.decode(WITNESS))).setVersion(BLOCK_VERSION);
        if (!mBlocks.isEmpty()) {
            block.setNumber(head().getNumber() + 1).setParentHash(ByteString.copyFrom(blockId(head())))
                    .setTimestamp(Math.max(System.currentTimeMillis(), head().getTimestamp() + 1));
        }
        mBlocks.add(block.build());
        return head();
    }

    private void touch(String account) {
        mOperationTimes.put(account, Math.max(System.currentTimeMillis(), mOperationTimes.getOrDefault(account, 0L) + 1));
    }

    private static String hexAddress(String address) {
        return address.startsWith("T") ? Hex.toHexString(TronBase58.decodeFromBase58Check(address))
                : address.toLowerCase();
    }

    // the API

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = WebServicesStandIn.query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.equals("wallet/broadcasttransaction") && exchange.getRequestMethod().equals("POST")) {
                    reply = broadcast(new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)));
                } else {
                    reply = get(path.split("/"), query);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("Error", e.toString());
        }
        WebServicesStandIn.respond(exchange, status, reply);
    }

    private JSONObject get(String[] path, Map<String, String> query) {
        String call = String.join("/", path);
        if (call.equals("wallet/getnowblock")) {
            Protocol.BlockHeader.raw head = head();
            return new JSONObject().put("blockID", Hex.toHexString(blockId(head))).put("block_header",
                    new JSONObject().put("raw_data", new JSONObject().put("number", head.getNumber())
                            .put("txTrieRoot", Hex.toHexString(head.getTxTrieRoot().toByteArray()))
                            .put("witness_address", WITNESS)
                            .put("parentHash", Hex.toHexString(head.getParentHash().toByteArray()))
                            .put("version", head.getVersion()).put("timestamp", head.getTimestamp())));
        } else if (call.equals("walletsolidity/gettransactioninfobyid")) {
            return mInfos.getOrDefault(query.get("value"), new JSONObject());
        } else if (call.equals("v1/assets")) {
            return page(new ArrayList<>(mAssets.values()), query);
        } else if (path.length == 3 && path[0].equals("v1") && path[1].equals("accounts")) {
            JSONArray data = new JSONArray();
            String account = hexAddress(path[2]);
            if (mBalances.containsKey(account)) {
                data.put(account(account));
            }
            return new JSONObject().put("data", data).put("success", true)
                    .put("meta", new JSONObject().put("at", System.currentTimeMillis()).put("page_size", data.length()));
        } else if (path.length == 4 && path[1].equals("accounts") && path[3].equals("transactions")) {
            String account = hexAddress(path[2]);
            List<JSONObject> involved = new ArrayList<>();
            for (JSONObject tx : mTransactions) {
                JSONObject value = tx.getJSONObject("raw_data").getJSONArray("contract").getJSONObject(0)
                        .getJSONObject("parameter").getJSONObject("value");
                if (value.getString("owner_address").equals(account) || value.getString("to_address").equals(account)) {
                    involved.add(tx);
                }
            }
            return page(involved, query);
        }
        throw new IllegalArgumentException("no such call: " + call);
    }

    private JSONObject account(String account) {
        JSONArray assets = new JSONArray();
        mAssetBalances.getOrDefault(account, new TreeMap<>()).forEach((id, amount) ->
                assets.put(new JSONObject().put("key", id).put("value", amount)));
        JSONObject ownerKey = new JSONObject().put("address", account).put("weight", 1);
        return new JSONObject().put("address", account).put("balance", mBalances.get(account)).put("assetV2", assets)
                .put("latest_opration_time", mOperationTimes.get(account))
                .put("owner_permission", new JSONObject().put("permission_name", "owner").put("threshold", 1)
                        .put("keys", new JSONArray().put(ownerKey)));
    }

    /** The items from the fingerprint (an index here) on, limit of them (20 unless asked), and the next page's. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> query) {
        int from = Integer.parseInt(query.getOrDefault("fingerprint", "0"));
        int to = Math.min(items.size(), from + Math.min(200, Integer.parseInt(query.getOrDefault("limit", "20"))));
        JSONObject meta = new JSONObject().put("at", System.currentTimeMillis()).put("page_size", Math.max(0, to - from));
        if (to < items.size()) {
            meta.put("fingerprint", String.valueOf(to));
        }
        return new JSONObject().put("data", new JSONArray(items.subList(Math.min(from, to), to))).put("success", true)
                .put("meta", meta);
    }

    private JSONObject broadcast(JSONObject request) {
        try {
            byte[] rawBytes = Hex.decode(request.getString("raw_data_hex"));
            Protocol.Transaction tx = Protocol.Transaction.newBuilder()
                    .setRawData(Protocol.Transaction.raw.parseFrom(rawBytes)).build();
            String txId = Hex.toHexString(Sha256Hash.hash(rawBytes));
            if (!txId.equals(request.optString("txID"))) {
                return refuse("OTHER_ERROR", "txID is not the SHA-256 of raw_data_hex");
            } else if (!request.getJSONObject("raw_data").similar(TronUtils.printTransactionToJSON(tx, false, false)
                    .getJSONObject("raw_data"))) {
                return refuse("OTHER_ERROR", "raw_data does not match raw_data_hex");
            } else if (mInfos.containsKey(txId)) {
                return refuse("DUP_TRANSACTION_ERROR", "dup transaction");
            } else if (tx.getRawData().getContractCount() != 1 || request.getJSONArray("signature").length() != 1) {
                return refuse("CONTRACT_VALIDATE_ERROR", "one contract and one signature expected");
            }
            String signer = signer(Sha256Hash.hash(rawBytes), Hex.decode(request.getJSONArray("signature").getString(0)));
            String refused = checkReference(tx.getRawData());
            if (refused != null) {
                return refuse(refused.split(":")[0], refused);
            }
            Any parameter = tx.getRawData().getContract(0).getParameter();
            String owner, to, assetId = null;
            long amount;
            if (parameter.is(Contract.TransferContract.class)) {
                Contract.TransferContract transfer = parameter.unpack(Contract.TransferContract.class);
                owner = Hex.toHexString(transfer.getOwnerAddress().toByteArray());
                to = Hex.toHexString(transfer.getToAddress().toByteArray());
                amount = transfer.getAmount();
            } else if (parameter.is(Contract.TransferAssetContract.class)) {
                Contract.TransferAssetContract transfer = parameter.unpack(Contract.TransferAssetContract.class);
                owner = Hex.toHexString(transfer.getOwnerAddress().toByteArray());
                to = Hex.toHexString(transfer.getToAddress().toByteArray());
                amount = transfer.getAmount();
                assetId = transfer.getAssetName().toStringUtf8();
            } else {
                return refuse("CONTRACT_VALIDATE_ERROR", "contract not supported: " + parameter.getTypeUrl());
            }
            if (!owner.equals(signer)) {
                return refuse("SIGERROR", "validate signature error: signed by " + signer + ", not the owner " + owner);
            }
            String invalid = transfer(owner, to, amount, assetId);
            if (invalid != null) {
                return refuse("CONTRACT_VALIDATE_ERROR", invalid);
            }
            record(TronUtils.printTransactionToJSON(tx.toBuilder().addSignature(ByteString.copyFrom(Hex.decode(
                    request.getJSONArray("signature").getString(0)))).build(), false, false), assetId, rawBytes.length);
            touch(owner);
            touch(to);
            return new JSONObject().put("result", true).put("txid", txId);
        } catch (InvalidProtocolBufferException | RuntimeException e) {
            return refuse("OTHER_ERROR", "unreadable transaction: " + e);
        }
    }

    private static JSONObject refuse(String code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** The hex address of the key that made the signature r‖s‖v over the hash; a bad signature throws. */
    private static String signer(byte[] hash, byte[] signature) {
        int v = signature.length == 65 ? signature[64] & 0xff : -1;
        ECKey key = v < 0 ? null : ECKey.recoverFromSignature(v >= 27 ? v - 27 : v, new ECKey.ECDSASignature(
                new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))), Sha256Hash.wrap(hash), false);
        if (key == null) {
            throw new IllegalArgumentException("bad signature");
        }
        byte[] pub = key.getPubKeyPoint().getEncoded(false);
        return "41" + Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length)));
    }

    /** Why the block reference or the expiration is wrong, or null. */
    private String checkReference(Protocol.Transaction.raw raw) {
        boolean known = false;
        for (Protocol.BlockHeader.raw block : mBlocks) {
            known |= Arrays.equals(Arrays.copyOfRange(Longs.toByteArray(block.getNumber()), 6, 8),
                    raw.getRefBlockBytes().toByteArray())
                    && Arrays.equals(Arrays.copyOfRange(blockId(block), 8, 16), raw.getRefBlockHash().toByteArray());
        }
        if (!known) {
            return "TAPOS_ERROR: the reference block is not one of the chain's";
        } else if (raw.getExpiration() <= head().getTimestamp()
                || raw.getExpiration() > head().getTimestamp() + MAX_EXPIRATION_MS) {
            return "TRANSACTION_EXPIRATION_ERROR: expiration " + raw.getExpiration() + " out of range";
        }
        return null;
    }

    /** Moves the amount (of the token, when given) from the owner to the address; why not, or null when done. */
    private String transfer(String owner, String to, long amount, String assetId) {
        if (amount <= 0 || owner.equals(to) || !to.matches("41[0-9a-f]{40}")) {
            return "invalid amount or recipient";
        } else if (assetId != null && !mAssets.containsKey(assetId)) {
            return "no token " + assetId;
        }
        Map<String, Long> from = assetId == null ? mBalances : mAssetBalances.getOrDefault(owner, new HashMap<>());
        String key = assetId == null ? owner : assetId;
        if (from.getOrDefault(key, 0L) < amount) {
            return "balance is not sufficient";
        }
        from.put(key, from.get(key) - amount);
        mBalances.putIfAbsent(to, 0L);
        if (assetId == null) {
            mBalances.merge(to, amount, Long::sum);
        } else {
            mAssetBalances.computeIfAbsent(to, a -> new TreeMap<>()).merge(assetId, amount, Long::sum);
        }
        return null;
    }

    /** Mines the transaction into a block of its own and lists it as TronGrid does (token ids as text). */
    private void record(JSONObject tx, String assetId, int size) {
        String txId = tx.getString("txID");
        // The head moves on with every accepted transaction and at no other time. The real chain
        // makes a block about every three seconds whatever arrives, and one block often holds many
        // transactions.
        Protocol.BlockHeader.raw block = mine(Sha256Hash.hash(Hex.decode(txId)));
        if (assetId != null) {
            tx.getJSONObject("raw_data").getJSONArray("contract").getJSONObject(0).getJSONObject("parameter")
                    .getJSONObject("value").put("asset_name", assetId);
        }
        tx.put("ret", new JSONArray().put(new JSONObject().put("contractRet", "SUCCESS").put("fee", 0)))
                .put("blockNumber", block.getNumber()).put("block_timestamp", block.getTimestamp());
        mTransactions.add(tx);
        mInfos.put(txId, new JSONObject().put("id", txId).put("fee", 0).put("blockNumber", block.getNumber())
                .put("blockTimeStamp", block.getTimestamp()).put("receipt", new JSONObject().put("net_usage", size)));
    }

    /** A console command: fund ADDRESS SUN, fund ADDRESS AMOUNT TOKEN_ID, or asset ID NAME ABBR DECIMALS. */
    public String command(String... words) {
        try {
            if (words[0].equals("fund") && (words.length == 3 || words.length == 4)) {
                fund(words[1], Long.parseLong(words[2]), words.length == 4 ? words[3] : null);
                return "ok";
            } else if (words[0].equals("asset") && words.length == 5) {
                issueAsset(words[1], words[2], words[3], Integer.parseInt(words[4]));
                return "ok";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: fund ADDRESS SUN | fund ADDRESS AMOUNT TOKEN_ID | asset ID NAME ABBR DECIMALS";
    }

    /** args: port. Prints the system properties to start the wallet with, then reads console commands. */
    public static void main(String[] args) throws Exception {
        TronStandIn standIn = new TronStandIn(Integer.parseInt(args[0]));
        String url = "http://127.0.0.1:" + standIn.getPort() + "/";
        System.out.println("-Devrevia.servers.tron.main=" + url + " -Devrevia.trongrid.url=" + url);
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            System.out.println(standIn.command(line.trim().split("\\s+")));
        }
    }
}
