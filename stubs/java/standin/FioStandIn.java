/*
 * Stands in for the FIO chain API nodes (POST .../v1/chain/<call>, JSON) and the FIO history node
 * (POST /v1/history/get_actions and get_transaction) on one JDK HttpServer at 127.0.0.1. It keeps a chain in memory:
 * a block every 0.5 s (ids from the chain id and the number, as EOSIO's TaPoS reads them), accounts with their
 * public key and balance in SUFs, FIO addresses (name@domain) and domains with the token public addresses mapped
 * to them, funds requests, OBT records, and each account's actions. It serves get_info, get_block, get_raw_abi (the
 * binary ABIs of fio.token, fio.reqobt and fio.address), get_fio_balance, get_fio_names, get_fee, get_pub_address,
 * get_pending_fio_requests, get_sent_fio_requests and push_transaction. A pushed transaction is applied only after
 * it is unpacked, its one action's data read with the contract's ABI, the SIG_K1 signature of SHA-256(chain id,
 * packed transaction, 32 zero bytes) recovered to the key of the action's actor, its reference block and
 * expiration checked, the fee found within max_fee and the funds enough: trnsfiopubky moves FIO to a public key,
 * newfundsreq asks a payer's FIO address for funds, rejectfndreq rejects a request, recordobt records a payment
 * (and marks its request sent_to_blockchain), addaddress maps token addresses to a FIO address, remaddress unmaps
 * the ones mapped. Errors are the chain's: HTTP 400 {type, message, fields: [{name, value, error}]}, or 404
 * {message} when nothing is found.
 * Names and funds come from registerAddress and fund, or from the console (fund PUBLIC_KEY SUFS, name ADDRESS KEY).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class FioStandIn implements AutoCloseable {
    private static final long BLOCK_MILLIS = 500;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /** The fee of each action in SUFs, by get_fee end point, and the end point of each action. */
    private static final Map<String, Long> FEES = Map.of("transfer_tokens_pub_key", 2_000_000_000L,
            "new_funds_request", 800_000_000L, "reject_funds_request", 400_000_000L,
            "record_obt_data", 800_000_000L, "add_pub_address", 600_000_000L, "remove_pub_address", 600_000_000L);
    private static final Map<String, String> END_POINTS = Map.of("trnsfiopubky", "transfer_tokens_pub_key",
            "newfundsreq", "new_funds_request", "rejectfndreq", "reject_funds_request",
            "recordobt", "record_obt_data", "addaddress", "add_pub_address", "remaddress", "remove_pub_address");
    private static final Map<String, String> CONTRACTS = Map.of("trnsfiopubky", "fio.token", "newfundsreq",
            "fio.reqobt", "rejectfndreq", "fio.reqobt", "recordobt", "fio.reqobt", "addaddress", "fio.address",
            "remaddress", "fio.address");
    /** The ABI of binary ABIs, the part of abi_def that get_raw_abi writes. */
    private static final String ABI_OF_ABI = abi("", "type_def new_type_name:string type:string",
            "field_def name:string type:string", "struct_def name:string base:string fields:field_def[]",
            "action_def name:name type:string ricardian_contract:string",
            "abi_def version:string types:type_def[] structs:struct_def[] actions:action_def[]");
    private static final Map<String, String> ABIS = Map.of(
            "fio.token", abi("trnsfiopubky",
                    "trnsfiopubky payee_public_key:string amount:int64 max_fee:int64 actor:name tpid:string"),
            "fio.reqobt", abi("newfundsreq rejectfndreq recordobt",
                    "newfundsreq payer_fio_address:string payee_fio_address:string content:string max_fee:int64"
                            + " actor:name tpid:string",
                    "rejectfndreq fio_request_id:string max_fee:int64 actor:name tpid:string",
                    "recordobt fio_request_id:string payer_fio_address:string payee_fio_address:string"
                            + " content:string max_fee:int64 actor:name tpid:string"),
            "fio.address", abi("addaddress remaddress",
                    "tokenpubaddr token_code:string chain_code:string public_address:string",
                    "addaddress fio_address:string public_addresses:tokenpubaddr[] max_fee:int64 actor:name"
                            + " tpid:string",
                    "remaddress fio_address:string public_addresses:tokenpubaddr[] max_fee:int64 actor:name"
                            + " tpid:string"));

    private final AbiFIOSerializationProvider mSerializer = new AbiFIOSerializationProvider();
    private final byte[] mChainId = Sha256Hash.hash("evrevia fio stand-in".getBytes(StandardCharsets.UTF_8));
    private final long mStart = System.currentTimeMillis();
    private final HttpServer mServer;
    /** The balance (SUFs) of each account, by account name. */
    private final Map<String, Long> mBalances = new HashMap<>();
    /** FIO addresses {owner, expiration, addresses: {CHAIN:TOKEN: address}} and domains {owner, expiration}. */
    private final Map<String, JSONObject> mAddresses = new LinkedHashMap<>();
    private final Map<String, JSONObject> mDomains = new LinkedHashMap<>();
    private final List<JSONObject> mRequests = new ArrayList<>();
    private final List<JSONObject> mObtRecords = new ArrayList<>();
    /** Transactions by id, and each account's actions as the history node lists them. */
    private final Map<String, JSONObject> mTransactions = new HashMap<>();
    private final Map<String, List<JSONObject>> mActions = new HashMap<>();
    private long mGlobalSequence;

    public FioStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/v1/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The system properties that point the program at this stand-in, with their URLs. */
    public Map<String, String> properties() {
        String host = "http://127.0.0.1:" + getPort();
        return Map.of("evrevia.servers.fio.main", host + "/v1/", "evrevia.fio.provider.url", host + "/v1/",
                "evrevia.fio.history.url", host);
    }

    /** Credits the account of the FIO public key (as a genesis allocation would). */
    public synchronized void fund(String publicKey, long sufs) {
        mBalances.merge(account(publicKey), sufs, Long::sum);
    }

    /** Registers the FIO address name@domain (and the domain, if new) to the key's account. */
    public synchronized void registerAddress(String fioAddress, String publicKey) {
        String address = fioAddress.toLowerCase();
        if (!address.matches("[a-z0-9]([a-z0-9-]*[a-z0-9])?@[a-z0-9]([a-z0-9-]*[a-z0-9])?")
                || mAddresses.containsKey(address)) {
            throw new IllegalArgumentException("Invalid or registered FIO Address " + fioAddress);
        }
        account(publicKey);
        String expiration = LocalDateTime.now(ZoneOffset.UTC).plusYears(1).format(TIME);
        mDomains.putIfAbsent(address.split("@")[1], new JSONObject().put("owner", publicKey)
                .put("expiration", expiration));
        mAddresses.put(address, new JSONObject().put("owner", publicKey).put("expiration", expiration)
                .put("addresses", new JSONObject().put("FIO:FIO", publicKey)));
    }

    /** The OBT records: {fio_request_id, payer_fio_address, payee_fio_address, content, trx_id, actor}. */
    public synchronized List<JSONObject> obtRecords() {
        return new ArrayList<>(mObtRecords);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8).replaceFirst("^\\s*$", "{}"));
            synchronized (this) {
                if (path.length != 4 || !path[2].matches("chain|history")) {
                    throw new ChainError(404, "Not found");
                }
                reply = path[2].equals("history") ? history(path[3], body) : chain(path[3], body);
            }
        } catch (ChainError e) {
            status = e.mStatus;
            reply = e.mBody;
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("message", "Invalid request: " + e.getMessage());
        }
        byte[] answer = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject chain(String call, JSONObject body) {
        long head = headBlock();
        switch (call) {
            case "get_info":
                // The last irreversible block here is always the one before the head, while on an
                // EOSIO chain with many producers it trails the head by hundreds of blocks.
                return new JSONObject().put("chain_id", Hex.toHexString(mChainId)).put("head_block_num", head)
                        .put("head_block_time", blockTime(head)).put("head_block_id", blockId(head))
                        .put("last_irreversible_block_num", Math.max(1, head - 1));
            case "get_block":
                long number = body.getLong("block_num_or_id");
                if (number < 1 || number > head) {
                    throw new ChainError(404, "Block not found");
                }
                return new JSONObject().put("id", blockId(number)).put("block_num", number)
                        .put("timestamp", blockTime(number)).put("ref_block_prefix", refBlockPrefix(number));
            case "get_raw_abi":
                String abi = ABIS.get(body.optString("account_name"));
                if (abi == null) {
                    throw ChainError.field("account_name", body.opt("account_name"), "Invalid account name");
                }
                byte[] raw = mSerializer.serialize(ABI_OF_ABI, "abi_def", abi);
                return new JSONObject().put("account_name", body.getString("account_name"))
                        .put("abi_hash", Sha256Hash.of(raw).toString())
                        .put("abi", Base64.getEncoder().encodeToString(raw));
            case "get_fio_balance":
                String account = accountOf(body.optString("fio_public_key"));
                if (!mBalances.containsKey(account)) {
                    throw new ChainError(404, "Public key not found");
                }
                return new JSONObject().put("balance", mBalances.get(account));
            case "get_fio_names":
                return names(body.optString("fio_public_key"));
            case "get_fee":
                Long fee = FEES.get(body.optString("end_point"));
                if (fee == null) {
                    throw ChainError.field("end_point", body.opt("end_point"), "Invalid end point");
                }
                return new JSONObject().put("fee", fee);
            case "get_pub_address":
                JSONObject address = mAddresses.get(body.optString("fio_address").toLowerCase());
                String key = tokenKey(body);
                if (address == null || !address.getJSONObject("addresses").has(key)) {
                    throw new ChainError(404, "Public address not found");
                }
                return new JSONObject().put("public_address", address.getJSONObject("addresses").getString(key));
            case "get_pending_fio_requests":
            case "get_sent_fio_requests":
                return requests(call.equals("get_sent_fio_requests"), body);
            case "push_transaction":
                return push(body);
            default:
                throw new ChainError(404, "Not found");
        }
    }

    private JSONObject history(String call, JSONObject body) {
        if (call.equals("get_transaction")) {
            JSONObject transaction = mTransactions.get(body.optString("id"));
            if (transaction == null) {
                throw new ChainError(404, "Transaction not found");
            }
            return transaction;
        } else if (!call.equals("get_actions")) {
            throw new ChainError(404, "Not found");
        }
        List<JSONObject> actions = mActions.getOrDefault(body.optString("account_name"), List.of());
        long pos = body.optLong("pos", -1);
        long offset = body.optLong("offset", -20);
        long from = pos < 0 ? actions.size() - Math.abs(offset) : Math.min(pos, pos + offset);
        long to = pos < 0 ? actions.size() - 1 : Math.max(pos, pos + offset);
        JSONArray found = new JSONArray();
        for (long seq = Math.max(0, from); seq <= Math.min(to, actions.size() - 1); seq++) {
            found.put(actions.get((int) seq));
        }
        return new JSONObject().put("actions", found).put("last_irreversible_block", headBlock() - 1);
    }

    private JSONObject names(String publicKey) {
        accountOf(publicKey);
        JSONArray domains = new JSONArray();
        mDomains.forEach((domain, info) -> {
            if (info.getString("owner").equals(publicKey)) {
                domains.put(new JSONObject().put("fio_domain", domain).put("expiration", info.get("expiration"))
                        .put("is_public", 0));
            }
        });
        JSONArray addresses = new JSONArray();
        mAddresses.forEach((address, info) -> {
            if (info.getString("owner").equals(publicKey)) {
                addresses.put(new JSONObject().put("fio_address", address).put("expiration", info.get("expiration")));
            }
        });
        if (domains.isEmpty() && addresses.isEmpty()) {
            throw new ChainError(404, "No FIO names");
        }
        return new JSONObject().put("fio_domains", domains).put("fio_addresses", addresses);
    }

    /** The requests the key's account received (the pending ones) or sent (with their status). */
    private JSONObject requests(boolean sent, JSONObject body) {
        String publicKey = body.optString("fio_public_key");
        accountOf(publicKey);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : mRequests) {
            if (sent ? request.getString("payee_fio_public_key").equals(publicKey)
                    : request.getString("payer_fio_public_key").equals(publicKey)
                    && request.getString("status").equals("requested")) {
                found.add(request);
            }
        }
        if (found.isEmpty()) {
            throw new ChainError(404, sent ? "No FIO Requests" : "No pending FIO Requests");
        }
        int offset = Math.min(body.optInt("offset", 0), found.size());
        int end = Math.min(found.size(), offset + body.optInt("limit", 100));
        return new JSONObject().put("requests", new JSONArray(found.subList(offset, end)))
                .put("more", found.size() - end);
    }

    /** Verifies a packed transaction, applies its action, and answers its id and trace. */
    private JSONObject push(JSONObject body) {
        byte[] packed;
        JSONObject transaction;
        try {
            packed = Hex.decode(body.getString("packed_trx"));
            transaction = new JSONObject(mSerializer.deserialize("", "transaction", packed));
        } catch (RuntimeException e) {
            throw ChainError.field("packed_trx", body.opt("packed_trx"), "Invalid packed transaction");
        }
        String signer = recoverSigner(packed, body.optJSONArray("signatures"));
        long head = headBlock();
        long refBlockNum = transaction.getLong("ref_block_num");
        long refBlock = head - Math.floorMod(head - refBlockNum, 0x10000);
        if (refBlock < 1 || refBlockPrefix(refBlock) != transaction.getLong("ref_block_prefix")) {
            throw ChainError.field("ref_block_num", refBlockNum, "Transaction's reference block did not match");
        }
        long expiration = LocalDateTime.parse(transaction.getString("expiration")).toEpochSecond(ZoneOffset.UTC);
        long now = System.currentTimeMillis() / 1000;
        if (expiration <= now || expiration > now + 3600) {
            throw ChainError.field("expiration", transaction.get("expiration"), "Invalid transaction expiration");
        }
        JSONArray actions = transaction.getJSONArray("actions");
        // Only one action and no context-free actions are accepted here, while an EOSIO chain
        // takes several of each in one transaction.
        if (actions.length() != 1 || !transaction.getJSONArray("context_free_actions").isEmpty()) {
            throw ChainError.field("actions", actions.length(), "One action per transaction");
        }
        JSONObject action = actions.getJSONObject(0);
        String contract = action.getString("account");
        String name = action.getString("name");
        if (!contract.equals(CONTRACTS.get(name))) {
            throw ChainError.field("action", contract + "::" + name, "Unknown action");
        }
        JSONObject data = new JSONObject(mSerializer.deserialize(ABIS.get(contract), name,
                Hex.decode(action.getString("data"))));
        String actor = accountOf(signer);
        JSONArray authorization = action.getJSONArray("authorization");
        // Only a single authorization with the active permission is accepted here, while EOSIO
        // also takes several authorizations and other permissions.
        if (authorization.length() != 1 || !authorization.getJSONObject(0).getString("actor").equals(actor)
                || !authorization.getJSONObject(0).getString("permission").equals("active")
                || !data.getString("actor").equals(actor)) {
            throw ChainError.field("actor", data.opt("actor"), "missing authority of " + actor);
        }
        String transactionId = Sha256Hash.of(packed).toString();
        if (mTransactions.containsKey(transactionId)) {
            throw ChainError.field("packed_trx", transactionId, "Duplicate transaction");
        }
        long fee = FEES.get(END_POINTS.get(name));
        if (data.getLong("max_fee") < fee) {
            throw ChainError.field("max_fee", data.get("max_fee"), "Fee exceeds supplied maximum.");
        }
        long amount = name.equals("trnsfiopubky") ? data.getLong("amount") : 0;
        if (amount < 0 || (name.equals("trnsfiopubky") && amount == 0)) {
            throw ChainError.field("amount", amount, "Invalid amount value");
        }
        if (mBalances.getOrDefault(actor, 0L) < amount + fee) {
            throw amount > 0 ? ChainError.field("amount", amount, "Insufficient balance.")
                    : ChainError.field("max_fee", data.get("max_fee"), "Insufficient funds to cover fee.");
        }
        Set<String> notified = new LinkedHashSet<>(List.of(actor));
        notified.addAll(apply(name, signer, data, transactionId));
        mBalances.merge(actor, -fee, Long::sum);

        JSONObject trace = new JSONObject().put("trx_id", transactionId).put("block_num", head)
                .put("block_time", blockTime(head)).put("receiver", contract)
                .put("act", new JSONObject().put("account", contract).put("name", name)
                        .put("authorization", authorization).put("data", data))
                .put("receipt", new JSONObject().put("receiver", contract).put("response",
                        new JSONObject().put("status", "OK").put("fee_collected", fee).toString()));
        for (String account : notified) {
            List<JSONObject> history = mActions.computeIfAbsent(account, a -> new ArrayList<>());
            history.add(new JSONObject().put("global_action_seq", ++mGlobalSequence)
                    .put("account_action_seq", history.size()).put("block_num", head)
                    .put("block_time", blockTime(head)).put("action_trace", new JSONObject(trace.toMap())
                            .put("receiver", account.equals(actor) ? contract : account)));
        }
        mTransactions.put(transactionId, new JSONObject().put("id", transactionId).put("block_num", head)
                .put("block_time", blockTime(head)).put("traces", new JSONArray().put(trace)));
        return new JSONObject().put("transaction_id", transactionId).put("processed", new JSONObject()
                .put("id", transactionId).put("block_num", head).put("block_time", blockTime(head))
                .put("receipt", new JSONObject().put("status", "executed"))
                .put("action_traces", new JSONArray().put(trace)));
    }

    /**
     * Checks the action's own rules and then changes the state (an error leaves it as it was); the accounts
     * notified besides the actor.
     */
    private List<String> apply(String name, String signer, JSONObject data, String transactionId) {
        List<String> notified = new ArrayList<>();
        switch (name) {
            case "trnsfiopubky":
                String payee = data.getString("payee_public_key");
                try {
                    Utils.Static.publicKeyBytes(payee);
                } catch (IllegalArgumentException e) {
                    throw ChainError.field("payee_public_key", payee, "Invalid FIO Public Key");
                }
                mBalances.merge(accountOf(signer), -data.getLong("amount"), Long::sum);
                mBalances.merge(account(payee), data.getLong("amount"), Long::sum);
                notified.add(accountOf(payee));
                break;
            case "newfundsreq":
                JSONObject payer = address(data, "payer_fio_address", null);
                address(data, "payee_fio_address", signer);
                mRequests.add(new JSONObject().put("fio_request_id", mRequests.size() + 1)
                        .put("payer_fio_address", data.getString("payer_fio_address").toLowerCase())
                        .put("payee_fio_address", data.getString("payee_fio_address").toLowerCase())
                        .put("payer_fio_public_key", payer.getString("owner"))
                        .put("payee_fio_public_key", signer).put("content", data.getString("content"))
                        .put("time_stamp", blockTime(headBlock()).substring(0, 19)).put("status", "requested"));
                notified.add(accountOf(payer.getString("owner")));
                break;
            case "rejectfndreq":
                JSONObject request = request(data.getString("fio_request_id"), signer, null);
                request.put("status", "rejected");
                notified.add(accountOf(request.getString("payee_fio_public_key")));
                break;
            case "recordobt":
                address(data, "payer_fio_address", signer);
                JSONObject paid = address(data, "payee_fio_address", null);
                if (!data.getString("fio_request_id").isEmpty()) {
                    request(data.getString("fio_request_id"), signer, data).put("status", "sent_to_blockchain");
                }
                mObtRecords.add(new JSONObject().put("fio_request_id", data.getString("fio_request_id"))
                        .put("payer_fio_address", data.getString("payer_fio_address").toLowerCase())
                        .put("payee_fio_address", data.getString("payee_fio_address").toLowerCase())
                        .put("content", data.getString("content")).put("trx_id", transactionId)
                        .put("actor", accountOf(signer)));
                notified.add(accountOf(paid.getString("owner")));
                break;
            case "addaddress":
            case "remaddress":
                JSONObject mapped = address(data, "fio_address", signer);
                JSONArray publicAddresses = data.getJSONArray("public_addresses");
                if (publicAddresses.isEmpty() || publicAddresses.length() > 5) {
                    throw ChainError.field("public_addresses", publicAddresses, "Min 1, Max 5 public addresses");
                }
                for (Object item : publicAddresses) {
                    JSONObject entry = (JSONObject) item;
                    if (entry.getString("public_address").isEmpty() || entry.getString("chain_code").isEmpty()
                            || entry.getString("token_code").isEmpty() || (name.equals("remaddress")
                            && !entry.getString("public_address").equals(mapped.getJSONObject("addresses")
                            .optString(tokenKey(entry))))) {
                        throw ChainError.field("public_addresses", entry, "Invalid public address");
                    }
                }
                for (Object item : publicAddresses) {
                    JSONObject entry = (JSONObject) item;
                    if (name.equals("addaddress")) {
                        mapped.getJSONObject("addresses").put(tokenKey(entry), entry.getString("public_address"));
                    } else {
                        mapped.getJSONObject("addresses").remove(tokenKey(entry));
                    }
                }
                break;
            default:
                throw ChainError.field("action", name, "Unknown action");
        }
        return notified;
    }

    /** The CHAIN:TOKEN key that a public address entry (or a get_pub_address call) is mapped under. */
    private static String tokenKey(JSONObject entry) {
        return (entry.optString("chain_code") + ":" + entry.optString("token_code")).toUpperCase();
    }

    /** The registered FIO address the data names under the field, owned by the owner key if one is given. */
    private JSONObject address(JSONObject data, String field, String owner) {
        JSONObject address = mAddresses.get(data.getString(field).toLowerCase());
        if (address == null) {
            throw ChainError.field(field, data.get(field), "No such FIO Address");
        } else if (owner != null && !address.getString("owner").equals(owner)) {
            throw ChainError.field(field, data.get(field), "FIO Address not owned by actor");
        }
        return address;
    }

    /**
     * The pending request of the id, whose payer is the signer; the record paying it must name its payer and payee
     * FIO addresses.
     */
    private JSONObject request(String id, String signer, JSONObject record) {
        for (JSONObject request : mRequests) {
            if (String.valueOf(request.get("fio_request_id")).equals(id)) {
                boolean recordMatches = record == null || (request.getString("payer_fio_address").equalsIgnoreCase(
                        record.getString("payer_fio_address")) && request.getString("payee_fio_address")
                        .equalsIgnoreCase(record.getString("payee_fio_address")));
                if (!request.getString("payer_fio_public_key").equals(signer) || !recordMatches) {
                    throw ChainError.field("fio_request_id", id, "Request not addressed to actor");
                } else if (!request.getString("status").equals("requested")) {
                    throw ChainError.field("fio_request_id", id, "Only pending requests can be answered");
                }
                return request;
            }
        }
        throw ChainError.field("fio_request_id", id, "No such FIO Request");
    }

    /** The FIO public key whose SIG_K1 signature of the packed transaction is the only one given. */
    private String recoverSigner(byte[] packed, JSONArray signatures) {
        String signature = signatures != null && signatures.length() == 1 ? signatures.optString(0) : "";
        try {
            byte[] data = Base58.decode(signature.substring("SIG_K1_".length()));
            byte[] body = Arrays.copyOf(data, 65);
            byte[] checksum = Utils.Static.checksum(org.bouncycastle.util.Arrays.concatenate(body,
                    "K1".getBytes(StandardCharsets.US_ASCII)));
            if (!signature.startsWith("SIG_K1_") || data.length != 69
                    || !Arrays.equals(checksum, Arrays.copyOfRange(data, 65, 69))) {
                throw new IllegalArgumentException("not a SIG_K1 signature");
            }
            Sha256Hash digest = Sha256Hash.of(org.bouncycastle.util.Arrays.concatenate(mChainId, packed,
                    new byte[32]));
            ECKey.ECDSASignature rs = new ECKey.ECDSASignature(new BigInteger(1, Arrays.copyOfRange(body, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(body, 33, 65)));
            ECKey key = ECKey.recoverFromSignature((body[0] & 0xff) - 31, rs, digest, true);
            if (key == null || !rs.isCanonical()) {
                throw new IllegalArgumentException("no key recovers from it");
            }
            byte[] publicKey = key.getPubKey();
            return "FIO" + Base58.encode(org.bouncycastle.util.Arrays.concatenate(publicKey,
                    Utils.Static.checksum(publicKey)));
        } catch (RuntimeException e) {
            throw ChainError.field("signatures", signature, "Invalid signature: " + e.getMessage());
        }
    }

    /** The account of a FIO public key, created if new. */
    private String account(String publicKey) {
        String account = accountOf(publicKey);
        mBalances.putIfAbsent(account, 0L);
        return account;
    }

    private static String accountOf(String publicKey) {
        try {
            return Utils.Static.generateActor(publicKey);
        } catch (RuntimeException e) {
            throw ChainError.field("fio_public_key", publicKey, "Invalid FIO Public Key");
        }
    }

    private long headBlock() {
        return 1 + (System.currentTimeMillis() - mStart) / BLOCK_MILLIS;
    }

    private String blockTime(long number) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(mStart + (number - 1) * BLOCK_MILLIS), ZoneOffset.UTC)
                .format(TIME);
    }

    /** A block id as EOSIO's: the block number (big-endian) in its first 4 bytes. */
    private String blockId(long number) {
        byte[] id = Sha256Hash.hash(org.bouncycastle.util.Arrays.concatenate(mChainId,
                BigInteger.valueOf(number).toByteArray()));
        ByteBuffer.wrap(id).putInt((int) number);
        return Hex.toHexString(id);
    }

    /** The reference block prefix of TaPoS: bytes 8 to 11 of the block id, little-endian. */
    private long refBlockPrefix(long number) {
        return ByteBuffer.wrap(Hex.decode(blockId(number)), 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
                & 0xffffffffL;
    }

    /** An ABI of structs written "name field:type...", and the actions (space-separated) of the structs so named. */
    private static String abi(String actions, String... structs) {
        JSONArray actionDefinitions = new JSONArray();
        for (String action : actions.split(" ")) {
            if (!action.isEmpty()) {
                actionDefinitions.put(new JSONObject().put("name", action).put("type", action)
                        .put("ricardian_contract", ""));
            }
        }
        return new JSONObject(AbiFIOSerializationProvider.abi(structs)).put("version", "eosio::abi/1.1")
                .put("types", new JSONArray()).put("actions", actionDefinitions).toString();
    }

    /** An answer of the chain other than 200. */
    private static class ChainError extends RuntimeException {
        final int mStatus;
        final JSONObject mBody;

        ChainError(int status, String message) {
            this(status, new JSONObject().put("message", message));
        }

        private ChainError(int status, JSONObject body) {
            super(body.toString());
            mStatus = status;
            mBody = body;
        }

        static ChainError field(String name, Object value, String error) {
            return new ChainError(400, new JSONObject().put("type", "invalid_input")
                    .put("message", "An invalid request was sent in, please check the nested errors for details.")
                    .put("fields", new JSONArray().put(new JSONObject().put("name", name)
                            .put("value", String.valueOf(value)).put("error", error))));
        }
    }

    /** A console command: fund PUBLIC_KEY SUFS or name FIO_ADDRESS PUBLIC_KEY; its answer. */
    public String command(String... words) {
        try {
            if (words[0].equals("fund") && words.length == 3) {
                fund(words[1], Long.parseLong(words[2]));
                return "ok";
            } else if (words[0].equals("name") && words.length == 3) {
                registerAddress(words[1], words[2]);
                return "ok";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: fund PUBLIC_KEY SUFS | name FIO_ADDRESS PUBLIC_KEY";
    }

    /** args: port. Prints the system properties to start the wallet with, then reads console commands. */
    public static void main(String[] args) throws Exception {
        FioStandIn standIn = new FioStandIn(Integer.parseInt(args[0]));
        standIn.properties().forEach((property, url) -> System.out.println("-D" + property + "=" + url));
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            System.out.println(standIn.command(line.trim().split("\\s+")));
        }
    }
}
