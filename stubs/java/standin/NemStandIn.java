/*
 * Stand-in for the NEM (NIS1) websocket proxy that NemServerClient talks to: NIS REST paths as methods, requests
 * {"id", "method", "params": [query or JSON body]}, replies {"id", "result"}. It keeps in memory the XEM and mosaic
 * balances, the mosaic definitions and the transfers. "subscribe" (params ["address=N…"]) gets the chain height and
 * the address's owned mosaics (its balance) pushed, again after each block that changes them. It answers
 * /account/transfers/all (confirmed ones, newest first, 25 a page, older than hash=…), /mosaic/supply,
 * /namespace/mosaic/definition/page and /transaction/announce: the announced {data, signature} is read as a NIS1
 * mainnet transfer (version 1, or 2 with mosaics), the signer's Keccak-512 Ed25519 signature over data is verified,
 * then the time stamp and deadline, the fee (NIS1's minimum: 0.05 XEM per started 10 000 XEM up to 1.25, per mosaic
 * by its XEM equivalent less its supply adjustment, per started 32 bytes of message) and the funds (XEM and each
 * mosaic; with mosaics the amount multiplies each quantity by amount / 10^6). An accepted transfer moves the funds
 * at once and waits, unconfirmed, for the next block, which mine() makes (NIS makes one a minute). Refusals answer
 * {"message": "FAILURE_…"} as NIS does.
 */
package standin;

import com.evrevia.core.coins.NemMain;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.families.NemFamily;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.ed25519.Ed25519Utils;
import com.evrevia.core.wallet.families.nem.NemAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocks come only from mine(), through the console command or a direct call, never on a timer,
 * and balances come only from fund(), which creates units from nothing. Every method that touches
 * the chain state is synchronized, so console commands and websocket requests take turns on the
 * balances, transfers and height.
 */
public class NemStandIn extends WebSocketStandIn {
    private static final String XEM = "nem:xem";
    private static final long FEE_UNIT = 50_000L;

    /** Creator of the mosaics defined here. */
    private final byte[] mCreator =
            Ed25519Utils.getPublicKey(Curve.ED25519_KECCAK, HashUtil.sha3("standin".getBytes(StandardCharsets.UTF_8)));
    /** Mosaic id "namespace:name" → [divisibility, supply in whole units]. */
    private final Map<String, long[]> mMosaics = new LinkedHashMap<>();
    private final Map<String, Map<String, BigInteger>> mBalances = new HashMap<>();
    /** Confirmed transfers, oldest first. */
    private final List<Transfer> mTransfers = new ArrayList<>();
    private int mHeight = 1;

    private record Transfer(String from, String to, JSONObject json) {
        String hash() {
            return json.getJSONObject("meta").getJSONObject("hash").getString("data");
        }

        boolean confirmed() {
            return json.getJSONObject("meta").has("height");
        }
    }

    public NemStandIn(int port) throws IOException {
        super(port, "standin-nem");
        mMosaics.put(XEM, new long[]{6, 8_999_999_999L});
    }

    /** Usage: NemStandIn PORT; then the console commands of command(). */
    public static void main(String[] args) throws Exception {
        NemStandIn server = new NemStandIn(Integer.parseInt(args[0]));
        System.out.println("NEM stand-in on 127.0.0.1:" + server.getPort());
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            System.out.println(server.command(line.trim().split("\\s+")));
        }
    }

    /** A console command: fund ADDRESS UNITS [NAMESPACE:NAME], mosaic NAMESPACE:NAME DIVISIBILITY SUPPLY or mine. */
    public String command(String... words) {
        try {
            if (words[0].equals("fund")) {
                fund(words[1], words.length > 3 ? words[3] : XEM, Long.parseLong(words[2]));
                return "ok";
            } else if (words[0].equals("mosaic")) {
                defineMosaic(words[1], Integer.parseInt(words[2]), Long.parseLong(words[3]));
                return "ok";
            } else if (words[0].equals("mine")) {
                mine();
                return "height " + mHeight;
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: fund ADDRESS UNITS [NAMESPACE:NAME] | mosaic NAMESPACE:NAME DIVISIBILITY SUPPLY | mine";
    }

    /** A mosaic of fixed supply (whole units) and no levy. */
    public synchronized void defineMosaic(String mosaicId, int divisibility, long supply) {
        mMosaics.put(mosaicId, new long[]{divisibility, supply});
    }

    /** Credits the address with units (smallest ones) of the mosaic ("nem:xem": micro XEM). */
    public synchronized void fund(String address, String mosaicId, long units) {
        if (!mMosaics.containsKey(mosaicId)) throw new IllegalArgumentException("unknown mosaic " + mosaicId);
        credit(address, mosaicId, BigInteger.valueOf(units));
        push(address, notice("/account/mosaic/owned", owned(address)));
    }

    /** Confirms the unconfirmed transfers in a new block; pushes the height and their parties' balances. */
    public synchronized void mine() {
        mHeight++;
        Set<String> parties = new LinkedHashSet<>();
        for (Transfer transfer : mTransfers) {
            if (!transfer.confirmed()) {
                transfer.json.getJSONObject("meta").put("height", mHeight);
                parties.addAll(Arrays.asList(transfer.from, transfer.to));
            }
        }
        for (Client client : mClients) {
            if (!client.addresses.isEmpty()) {
                client.send(notice("/chain/height", new JSONObject().put("height", mHeight)));
            }
        }
        for (String party : parties) {
            push(party, notice("/account/mosaic/owned", owned(party)));
        }
    }

    // chain state

    private BigInteger balance(String address, String mosaicId) {
        return mBalances.getOrDefault(address, new HashMap<>()).getOrDefault(mosaicId, BigInteger.ZERO);
    }

    private void credit(String address, String mosaicId, BigInteger units) {
        mBalances.computeIfAbsent(address, a -> new HashMap<>()).merge(mosaicId, units, BigInteger::add);
    }

    private static JSONObject mosaicId(String id) {
        String[] parts = id.split(":");
        return new JSONObject().put("namespaceId", parts[0]).put("name", parts[1]);
    }

    private JSONObject owned(String address) {
        JSONArray data = new JSONArray();
        for (String id : mMosaics.keySet()) {
            if (id.equals(XEM) || balance(address, id).signum() > 0) {
                data.put(new JSONObject().put("mosaicId", mosaicId(id)).put("quantity", balance(address, id)));
            }
        }
        return new JSONObject().put("data", data);
    }

    private static String notice(String method, JSONObject result) {
        return new JSONObject().put("method", method).put("result", result).toString();
    }

    private JSONObject history(String address, String lastHash) {
        JSONArray data = new JSONArray();
        boolean older = lastHash == null;
        for (int i = mTransfers.size() - 1; i >= 0 && data.length() < 25; i--) {
            Transfer transfer = mTransfers.get(i);
            if (older && transfer.confirmed() && (address.equals(transfer.from) || address.equals(transfer.to))) {
                data.put(transfer.json);
            }
            older |= transfer.hash().equals(lastHash);
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject definitions(String namespace) {
        JSONArray data = new JSONArray();
        mMosaics.forEach((id, mosaic) -> {
            if (!id.equals(XEM) && id.startsWith(namespace + ":")) {
                JSONArray properties = new JSONArray()
                        .put(new JSONObject().put("name", "divisibility").put("value", String.valueOf(mosaic[0])))
                        .put(new JSONObject().put("name", "initialSupply").put("value", String.valueOf(mosaic[1])))
                        .put(new JSONObject().put("name", "supplyMutable").put("value", "false"))
                        .put(new JSONObject().put("name", "transferable").put("value", "true"));
                data.put(new JSONObject().put("mosaic", new JSONObject().put("creator", Hex.toHexString(mCreator))
                        .put("id", mosaicId(id)).put("description", id).put("properties", properties)
                        .put("levy", new JSONObject())));
            }
        });
        return new JSONObject().put("data", data);
    }

    // announce

    private static byte[] bytes(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("type", 1).put("code", 0).put("message", message);
    }

    /** Units of 0.05 XEM for a transfer of xem whole XEM: one per started 10 000, at least 1, at most 25. */
    private static long xemFeeUnits(double xem) {
        return Math.max(1, Math.min(25, (long) Math.floor(xem / 10_000)));
    }

    /** Reads, verifies and applies an announced transfer; the NIS result. */
    private JSONObject announce(JSONObject request) {
        byte[] data = Hex.decode(request.getString("data"));
        byte[] signature = Hex.decode(request.getString("signature"));
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        JSONObject tx = new JSONObject().put("type", in.getInt()).put("version", in.getInt())
                .put("timeStamp", in.getInt());
        byte[] signer = bytes(in);
        tx.put("signer", Hex.toHexString(signer)).put("fee", in.getLong()).put("deadline", in.getInt());
        int version = tx.getInt("version");
        // Only type 257 (transfer) with the mainnet version byte is accepted here. NIS also
        // accepts its other transaction types, such as multisig, importance transfer or namespace
        // provisioning, which this stub refuses as FAILURE_ENTITY_UNUSABLE.
        if (tx.getInt("type") != 257 || version >>> 24 != 0x68 || (version & 0xff) < 1 || (version & 0xff) > 2) {
            return failure("FAILURE_ENTITY_UNUSABLE");
        }
        String recipient = new String(bytes(in), StandardCharsets.US_ASCII);
        long amount = in.getLong();
        tx.put("recipient", recipient).put("amount", amount);
        byte[] payload = new byte[0];
        JSONObject message = new JSONObject();
        if (in.getInt() > 0) {
            message.put("type", in.getInt());
            payload = bytes(in);
            message.put("payload", Hex.toHexString(payload));
        }
        tx.put("message", message);
        Map<String, Long> quantities = new LinkedHashMap<>();
        Map<String, BigInteger> moved = new LinkedHashMap<>();
        if ((version & 0xff) == 2) {
            JSONArray mosaics = new JSONArray();
            for (int i = in.getInt(); i > 0; i--) {
                in.getInt(); // length of the mosaic transfer
                in.getInt(); // length of the mosaic id
                String id = new String(bytes(in), StandardCharsets.UTF_8) + ":"
                        + new String(bytes(in), StandardCharsets.UTF_8);
                long quantity = in.getLong();
                mosaics.put(new JSONObject().put("mosaicId", mosaicId(id)).put("quantity", quantity));
                quantities.merge(id, quantity, Long::sum);
                moved.merge(id, BigInteger.valueOf(quantity).multiply(BigInteger.valueOf(amount))
                        .divide(BigInteger.valueOf(1_000_000)), BigInteger::add);
            }
            tx.put("mosaics", mosaics);
        }
        if (in.hasRemaining()) {
            return failure("FAILURE_ENTITY_UNUSABLE");
        }
        if (!Ed25519Utils.verify(Curve.ED25519_KECCAK, signer, data, signature)) {
            return failure("FAILURE_SIGNATURE_NOT_VERIFIABLE");
        }
        String hash = Hex.toHexString(HashUtil.sha3(data));
        if (mTransfers.stream().anyMatch(transfer -> transfer.hash().equals(hash))) {
            return failure("FAILURE_HASH_EXISTS");
        }
        int now = NemFamily.getTime(System.currentTimeMillis());
        if (tx.getInt("timeStamp") > now + 10) {
            return failure("FAILURE_TIMESTAMP_TOO_FAR_IN_FUTURE");
        }
        if (tx.getInt("deadline") < now) {
            return failure("FAILURE_PAST_DEADLINE");
        }
        if (tx.getInt("deadline") > tx.getInt("timeStamp") + 24 * 3600) {
            return failure("FAILURE_FUTURE_DEADLINE");
        }
        if (!NemAddress.isEncodedAddressValid(recipient) || recipient.charAt(0) != 'N') {
            return failure("FAILURE_WRONG_NETWORK");
        }

        long feeUnits = payload.length == 0 ? 0 : payload.length / 32 + 1;
        if (moved.isEmpty()) {
            moved.put(XEM, BigInteger.valueOf(amount));
            feeUnits += xemFeeUnits(amount / 1_000_000d);
        }
        for (Map.Entry<String, Long> mosaic : quantities.entrySet()) {
            long[] definition = mMosaics.get(mosaic.getKey());
            if (definition == null) {
                return failure("FAILURE_MOSAIC_UNKNOWN");
            }
            if (definition[1] <= 10_000 && definition[0] == 0) {
                feeUnits += 1;
            } else {
                double totalQuantity = definition[1] * Math.pow(10, definition[0]);
                long adjustment = (long) Math.floor(0.8 * Math.log(Math.floor(9e15 / totalQuantity)));
                double xem = Math.ceil(8_999_999_999d * mosaic.getValue() * amount / totalQuantity / 1e6);
                feeUnits += Math.max(1, xemFeeUnits(xem) - adjustment);
            }
        }
        if (tx.getLong("fee") < feeUnits * FEE_UNIT) {
            return failure("FAILURE_INSUFFICIENT_FEE");
        }
        String sender;
        try {
            sender = new NemAddress(NemMain.get(), signer).toString();
        } catch (Exception e) {
            return failure("FAILURE_ENTITY_UNUSABLE");
        }
        moved.merge(XEM, BigInteger.ZERO, BigInteger::add);
        for (Map.Entry<String, BigInteger> units : moved.entrySet()) {
            BigInteger needed = units.getKey().equals(XEM) ? units.getValue().add(BigInteger.valueOf(tx.getLong("fee")))
                    : units.getValue();
            if (balance(sender, units.getKey()).compareTo(needed) < 0) {
                return failure("FAILURE_INSUFFICIENT_BALANCE");
            }
        }
        moved.forEach((id, units) -> {
            credit(sender, id, units.negate());
            credit(recipient, id, units);
        });
        // The fee leaves the sender and is credited to no one here, unlike NIS, where the fees of
        // a block go to the account that harvested it.
        credit(sender, XEM, BigInteger.valueOf(-tx.getLong("fee")));

        tx.put("signature", Hex.toHexString(signature));
        JSONObject meta = new JSONObject().put("hash", new JSONObject().put("data", hash))
                .put("id", mTransfers.size() + 1);
        mTransfers.add(new Transfer(sender, recipient, new JSONObject().put("meta", meta).put("transaction", tx)));
        return new JSONObject().put("type", 1).put("code", 1).put("message", "SUCCESS")
                .put("transactionHash", new JSONObject().put("data", hash));
    }

    private static Map<String, String> query(String params) {
        Map<String, String> query = new HashMap<>();
        for (String pair : params.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return query;
    }

    @Override
    protected synchronized void answer(Client client, String text) {
        JSONObject request = new JSONObject();
        JSONObject result;
        try {
            request = new JSONObject(text);
            String method = request.optString("method");
            JSONArray params = request.optJSONArray("params");
            String param = params != null ? params.optString(0, "") : "";
            switch (method) {
                case "subscribe":
                    String address = query(param).get("address");
                    client.addresses.add(address);
                    client.send(notice("/chain/height", new JSONObject().put("height", mHeight)));
                    client.send(notice("/account/mosaic/owned", owned(address)));
                    return;
                case "/account/transfers/all":
                    result = history(query(param).get("address"), query(param).get("hash"));
                    break;
                case "/namespace/mosaic/definition/page":
                    result = definitions(query(param).get("namespace"));
                    break;
                case "/mosaic/supply":
                    String id = query(param).get("mosaicId");
                    if (!mMosaics.containsKey(id)) throw new IllegalArgumentException("unknown mosaic " + id);
                    result = new JSONObject().put("mosaicId", mosaicId(id)).put("supply", mMosaics.get(id)[1]);
                    break;
                case "/transaction/announce":
                    result = announce(new JSONObject(param));
                    break;
                default:
                    throw new IllegalArgumentException("unsupported method " + method);
            }
        } catch (RuntimeException e) {
            result = new JSONObject().put("error", "Bad Request").put("message", String.valueOf(e.getMessage()))
                    .put("status", 400);
        }
        client.send(new JSONObject().put("id", request.opt("id")).put("result", result).toString());
    }
}
