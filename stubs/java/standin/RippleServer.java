/*
 * Stand-in for rippled, the XRP Ledger server, over its websocket API: the commands RippleServerClient sends
 * (subscribe to accounts and the ledger stream, account_info, account_tx, submit) and fee and server_info. One
 * ledger in memory keeps each account's balance in drops and its sequence; the genesis account holds the rest.
 * A submitted tx_blob is decoded from the binary format (a Payment of XRP) and must carry a fully canonical
 * secp256k1 signature of SHA-512Half("STX\0" and its fields but TxnSignature) by the key of its Account, the
 * account's sequence, at least the base fee, and leave the sender its reserve; a payment to a new account must
 * bring at least the reserve. A payment that fails changes nothing (rippled would charge the fee of a tec result).
 * An accepted one is applied to the open ledger at once; the ledger closes shortly after and its transactions go
 * to the subscribers of their accounts, validated, and ledgerClosed to the ledger stream.
 */
package standin;

import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.ripple.B58;
import com.evrevia.core.coins.ripple.RippleTxBuilder;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.SignatureDecodeException;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ledger opens with the first accepted payment, and the close thread runs closeLedger on the
 * same monitor as answer and fund, so payments and a close never interleave. Only Payments of XRP
 * signed with secp256k1 are served, and each reply is built from these few in-memory accounts.
 */
public class RippleServer extends WebSocketStandIn {
    /** Drops: the base fee, the reserve of an account and the reserve of each object it owns (it owns none here). */
    public static final long BASE_FEE = 10;
    public static final long RESERVE_BASE = 1_000_000;
    public static final long RESERVE_INC = 200_000;
    private static final String GENESIS = "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh";
    private static final long RIPPLE_EPOCH = 946684800L;
    private static final long CLOSE_DELAY_MS = 300;
    private static final String LEDGER_STREAM = "stream:ledger";
    /** The fields of an XRP Payment by their ids (type code << 16 | field code). */
    private static final Map<Integer, String> FIELDS = Map.ofEntries(Map.entry(1 << 16 | 2, "TransactionType"),
            Map.entry(2 << 16 | 2, "Flags"), Map.entry(2 << 16 | 4, "Sequence"),
            Map.entry(2 << 16 | 14, "DestinationTag"), Map.entry(5 << 16 | 17, "InvoiceID"),
            Map.entry(6 << 16 | 1, "Amount"), Map.entry(6 << 16 | 8, "Fee"), Map.entry(7 << 16 | 3, "SigningPubKey"),
            Map.entry(7 << 16 | 4, "TxnSignature"), Map.entry(8 << 16 | 1, "Account"),
            Map.entry(8 << 16 | 3, "Destination"));

    private final B58 mB58 = new B58();
    private final ScheduledExecutorService mCloser = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-ripple-close");
        thread.setDaemon(true);
        return thread;
    });
    /** Address: {balance in drops, sequence}. */
    private final Map<String, long[]> mAccounts = new HashMap<>();
    /** The validated transactions, {tx, meta} as account_tx lists them, and those of the open ledger. */
    private final List<JSONObject> mValidated = new ArrayList<>();
    private final List<JSONObject> mOpen = new ArrayList<>();
    private long mLedgerIndex = 1;
    private long mLedgerTime = System.currentTimeMillis() / 1000 - RIPPLE_EPOCH;

    public RippleServer(int port) throws IOException {
        super(port, "standin-ripple");
        mAccounts.put(GENESIS, new long[]{100_000_000_000L * 1_000_000, 1});
    }

    /** Usage: RippleServer PORT [ADDRESS=DROPS ...]. */
    public static void main(String[] args) throws IOException, InterruptedException {
        RippleServer server = new RippleServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] funding = args[i].split("=");
            server.fund(funding[0], Long.parseLong(funding[1]));
        }
        System.out.println("rippled stand-in listening on 127.0.0.1:" + server.getPort());
        server.mAcceptor.join();
    }

    /** A payment of drops from the genesis account to the address (unsigned: the stand-in's own); its hash. */
    public synchronized String fund(String address, long drops) {
        long[] genesis = mAccounts.get(GENESIS);
        JSONObject tx = new JSONObject().put("TransactionType", "Payment").put("Account", GENESIS)
                .put("Destination", address).put("Amount", Long.toString(drops)).put("Fee", Long.toString(BASE_FEE))
                .put("Sequence", genesis[1]).put("Flags", 0);
        byte[] unsigned = RippleTxBuilder.getSimplePaymentTx(BigInteger.valueOf(drops), BigInteger.valueOf(BASE_FEE),
                accountId(GENESIS), accountId(address), BigInteger.valueOf(genesis[1]), new byte[0], null, null,
                false, null, false);
        tx.put("hash", Hex.toHexString(sha512Half(RippleTxBuilder.TX_HASH_PREFIX, unsigned)).toUpperCase());
        String result = apply(tx);
        if (!result.equals("tesSUCCESS")) {
            throw new IllegalArgumentException(result);
        }
        return tx.getString("hash");
    }

    @Override
    public void close() throws IOException {
        mCloser.shutdownNow();
        super.close();
    }

    // the ledger

    private static byte[] sha512Half(byte[]... parts) {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            for (byte[] part : parts) {
                sha512.update(part);
            }
            return Arrays.copyOf(sha512.digest(), 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] accountId(String address) {
        try {
            byte[] id = mB58.decodeChecked(address, new byte[]{0});
            if (id.length != 20) {
                throw new IllegalArgumentException("not an account address: " + address);
            }
            return id;
        } catch (AddressMalformedException e) {
            throw new IllegalArgumentException(address + ": " + e.getMessage());
        }
    }

    private String address(byte[] accountId) {
        byte[] versioned = new byte[21];
        System.arraycopy(accountId, 0, versioned, 1, 20);
        byte[] checked = Arrays.copyOf(versioned, 25);
        System.arraycopy(HashUtil.doubleDigest(versioned), 0, checked, 21, 4);
        return mB58.encodeToString(checked);
    }

    /**
     * The transaction of a tx_blob in rippled's JSON, with its hash, once its signature is checked. Fields must
     * come once each, in canonical order.
     */
    private JSONObject decode(byte[] blob) {
        JSONObject tx = new JSONObject();
        ByteArrayOutputStream signingData = new ByteArrayOutputStream();
        signingData.writeBytes(RippleTxBuilder.TX_SIGN_PREFIX);
        ByteBuffer in = ByteBuffer.wrap(blob);
        int last = 0;
        while (in.hasRemaining()) {
            int start = in.position();
            int first = in.get() & 0xff;
            int type = first >> 4 != 0 ? first >> 4 : in.get() & 0xff;
            int code = (first & 0x0f) != 0 ? first & 0x0f : in.get() & 0xff;
            // Only the fields in FIELDS are read, so a blob carrying LastLedgerSequence,
            // SourceTag, Memos or Paths is refused here, though rippled accepts them.
            String name = FIELDS.get(type << 16 | code);
            if (name == null || (type << 16 | code) <= last) {
                throw new IllegalArgumentException(name == null ? "unsupported field " + type + "/" + code
                        : "fields out of canonical order at " + name);
            }
            last = type << 16 | code;
            if (type == 1 || type == 2) {
                tx.put(name, type == 1 ? in.getShort() & 0xffff : in.getInt() & 0xffffffffL);
            } else if (type == 5) {
                tx.put(name, Hex.toHexString(bytes(in, 32)).toUpperCase());
            } else if (type == 6) {
                long amount = in.getLong();
                if ((amount & 0xC000000000000000L) != 0x4000000000000000L) {
                    throw new IllegalArgumentException(name + " is no positive XRP amount");
                }
                tx.put(name, Long.toString(amount & 0x3FFFFFFFFFFFFFFFL));
            } else {
                byte[] value = bytes(in, variableLength(in));
                if (type == 8 && value.length != 20) {
                    throw new IllegalArgumentException(name + " is no account id");
                }
                tx.put(name, type == 7 ? Hex.toHexString(value).toUpperCase() : address(value));
            }
            if (!name.equals("TxnSignature")) {
                signingData.write(blob, start, in.position() - start);
            }
        }
        for (String field : new String[]{"TransactionType", "Sequence", "Amount", "Fee", "SigningPubKey",
                "TxnSignature", "Account", "Destination"}) {
            if (!tx.has(field)) {
                throw new IllegalArgumentException("Field '" + field + "' is required but missing.");
            }
        }
        if (tx.getInt("TransactionType") != 0) {
            throw new IllegalArgumentException("only Payment transactions are served");
        }
        tx.put("TransactionType", "Payment");
        checkSignature(tx, sha512Half(signingData.toByteArray()));
        return tx.put("hash", Hex.toHexString(sha512Half(RippleTxBuilder.TX_HASH_PREFIX, blob)).toUpperCase());
    }

    private static byte[] bytes(ByteBuffer in, int length) {
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }

    /** The length before a variable length field: one byte up to 192, two up to 12480. */
    private static int variableLength(ByteBuffer in) {
        int first = in.get() & 0xff;
        if (first <= 192) {
            return first;
        }
        if (first > 240) {
            throw new IllegalArgumentException("unsupported length prefix " + first);
        }
        return 193 + (first - 193) * 256 + (in.get() & 0xff);
    }

    /** A fully canonical (low S) secp256k1 signature of the hash by SigningPubKey. */
    private static void checkSignature(JSONObject tx, byte[] hash) {
        try {
            // Only secp256k1 keys are checked here; rippled also accepts Ed25519 keys, whose
            // SigningPubKey starts with the byte 0xED, which this stub rejects as an invalid
            // signature.
            ECKey.ECDSASignature signature = ECKey.ECDSASignature.decodeFromDER(
                    Hex.decode(tx.getString("TxnSignature")));
            if (signature.isCanonical()
                    && ECKey.verify(hash, signature, Hex.decode(tx.getString("SigningPubKey")))) {
                return;
            }
        } catch (SignatureDecodeException | IllegalArgumentException e) {
            // a malformed key or signature: invalid as well
        }
        throw new IllegalArgumentException("fails local checks: Invalid signature.");
    }

    /** Applies a payment (signed by its account's key) to the open ledger: its engine result. */
    private String apply(JSONObject tx) {
        long[] from = mAccounts.get(tx.getString("Account"));
        long[] to = mAccounts.get(tx.getString("Destination"));
        long amount = Long.parseLong(tx.getString("Amount"));
        long fee = Long.parseLong(tx.getString("Fee"));
        if (from == null) {
            return "terNO_ACCOUNT";
        } else if (tx.getLong("Sequence") != from[1]) {
            return tx.getLong("Sequence") < from[1] ? "tefPAST_SEQ" : "terPRE_SEQ";
        } else if (fee < BASE_FEE) {
            return "telINSUF_FEE_P";
        } else if (amount <= 0) {
            return "temBAD_AMOUNT";
        } else if (tx.getString("Account").equals(tx.getString("Destination"))) {
            return "temREDUNDANT";
        } else if (fee > from[0]) {
            return "terINSUF_FEE_B";
        } else if (from[0] - fee - amount < RESERVE_BASE) {
            return "tecUNFUNDED_PAYMENT";
        } else if (to == null && amount < RESERVE_BASE) {
            return "tecNO_DST_INSUF_XRP";
        }
        if (to == null) {
            to = new long[]{0, mLedgerIndex + 1};
            mAccounts.put(tx.getString("Destination"), to);
        }
        from[0] -= fee + amount;
        from[1]++;
        to[0] += amount;
        // The metadata holds only the index, result and delivered amount, whereas rippled's
        // metadata also lists the AffectedNodes that the transaction changed.
        mOpen.add(new JSONObject().put("tx", tx).put("meta", new JSONObject().put("TransactionIndex", mOpen.size())
                .put("TransactionResult", "tesSUCCESS").put("delivered_amount", Long.toString(amount))));
        // Only the first payment of an open ledger schedules a close, so the ledger index advances
        // only when payments arrive. rippled closes ledgers every few seconds whether or not they
        // hold transactions.
        if (mOpen.size() == 1) {
            mCloser.schedule(this::closeLedger, CLOSE_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        return "tesSUCCESS";
    }

    /** Closes the open ledger: validates its transactions and tells the subscribers. */
    private synchronized void closeLedger() {
        mLedgerIndex++;
        mLedgerTime = Math.max(mLedgerTime + 1, System.currentTimeMillis() / 1000 - RIPPLE_EPOCH);
        // This ledgerClosed message carries no ledger_hash, which rippled includes.
        send(LEDGER_STREAM, ledger().put("type", "ledgerClosed").put("txn_count", mOpen.size()));
        for (JSONObject validated : mOpen) {
            JSONObject tx = validated.getJSONObject("tx").put("date", mLedgerTime).put("ledger_index", mLedgerIndex);
            mValidated.add(validated.put("validated", true));
            JSONObject message = new JSONObject().put("type", "transaction").put("transaction", tx)
                    .put("meta", validated.getJSONObject("meta")).put("validated", true)
                    .put("ledger_index", mLedgerIndex).put("engine_result", "tesSUCCESS").put("status", "closed");
            // A client that subscribed to both the sender and the destination gets this message
            // twice, whereas rippled sends each transaction only once to a subscriber.
            send(tx.getString("Account"), message);
            send(tx.getString("Destination"), message);
        }
        mOpen.clear();
    }

    private void send(String subscription, JSONObject message) {
        for (Client client : mClients) {
            if (client.addresses.contains(subscription)) {
                client.send(message.toString());
            }
        }
    }

    private JSONObject ledger() {
        return new JSONObject().put("ledger_index", mLedgerIndex).put("ledger_time", mLedgerTime)
                .put("fee_base", BASE_FEE).put("fee_ref", BASE_FEE).put("reserve_base", RESERVE_BASE)
                .put("reserve_inc", RESERVE_INC).put("validated_ledgers", "1-" + mLedgerIndex);
    }

    // the commands

    private static class RippledError extends RuntimeException {
        final String error;

        RippledError(String error, String message) {
            super(message);
            this.error = error;
        }
    }

    private long[] account(String address) {
        accountId(address);
        long[] account = mAccounts.get(address);
        if (account == null) {
            throw new RippledError("actNotFound", "Account not found.");
        }
        return account;
    }

    private JSONObject accountTx(JSONObject request) {
        String address = request.getString("account");
        account(address);
        long min = request.optLong("ledger_index_min", -1);
        JSONArray txs = new JSONArray();
        for (JSONObject validated : mValidated) {
            JSONObject tx = validated.getJSONObject("tx");
            if ((address.equals(tx.getString("Account")) || address.equals(tx.getString("Destination")))
                    && tx.getLong("ledger_index") >= min) {
                txs.put(validated);
            }
        }
        // The request's limit, marker and ledger_index_max are ignored, so every matching
        // validated transaction comes in one reply. rippled pages its results with a limit and a
        // marker.
        if (!request.optBoolean("forward")) {
            List<Object> newestFirst = txs.toList();
            Collections.reverse(newestFirst);
            txs = new JSONArray(newestFirst);
        }
        return new JSONObject().put("account", address).put("ledger_index_min", Math.max(min, 1))
                .put("ledger_index_max", mLedgerIndex).put("transactions", txs).put("validated", true);
    }

    private JSONObject submit(JSONObject request) {
        byte[] blob = Hex.decode(request.getString("tx_blob"));
        JSONObject tx;
        try {
            tx = decode(blob);
        } catch (RuntimeException e) {
            throw new RippledError("invalidTransaction", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        boolean authorized = Arrays.equals(accountId(tx.getString("Account")),
                HashUtil.ripemd160(HashUtil.sha256(Hex.decode(tx.getString("SigningPubKey")))));
        String result = authorized ? apply(tx) : "tefBAD_AUTH";
        return new JSONObject().put("engine_result", result).put("engine_result_message", result.equals("tesSUCCESS")
                ? "The transaction was applied. Only final in a validated ledger." : "Refused: " + result)
                .put("tx_blob", request.getString("tx_blob").toUpperCase()).put("tx_json", tx);
    }

    @Override
    protected synchronized void answer(Client client, String text) {
        JSONObject reply = new JSONObject().put("type", "response");
        JSONObject request = new JSONObject();
        try {
            request = new JSONObject(text);
            reply.put("id", request.opt("id"));
            String command = request.optString("command");
            JSONObject result;
            switch (command) {
                case "subscribe":
                    result = new JSONObject();
                    // accounts_proposed is treated like accounts, so only validated transactions
                    // are streamed. rippled also streams the unvalidated transactions of
                    // proposed-account subscriptions.
                    for (String kind : new String[]{"accounts", "accounts_proposed"}) {
                        for (Object address : request.optJSONArray(kind, new JSONArray())) {
                            accountId(address.toString());
                            client.addresses.add(address.toString());
                        }
                    }
                    if (request.optJSONArray("streams", new JSONArray()).toList().contains("ledger")) {
                        client.addresses.add(LEDGER_STREAM);
                        result = ledger();
                    }
                    break;
                case "account_info":
                    long[] account = account(request.getString("account"));
                    result = new JSONObject().put("ledger_current_index", mLedgerIndex + 1).put("validated", false)
                            .put("account_data", new JSONObject().put("Account", request.getString("account"))
                                    .put("Balance", Long.toString(account[0])).put("Sequence", account[1])
                                    .put("Flags", 0).put("OwnerCount", 0).put("LedgerEntryType", "AccountRoot"));
                    break;
                case "account_tx":
                    result = accountTx(request);
                    break;
                case "submit":
                    result = submit(request);
                    break;
                case "fee":
                    // current_queue_size and median_fee are fixed here, while rippled derives them
                    // from its transaction queue and from recent ledgers.
                    result = new JSONObject().put("ledger_current_index", mLedgerIndex + 1)
                            .put("current_queue_size", "0").put("drops", new JSONObject()
                                    .put("base_fee", Long.toString(BASE_FEE)).put("median_fee", "5000")
                                    .put("minimum_fee", Long.toString(BASE_FEE))
                                    .put("open_ledger_fee", Long.toString(BASE_FEE)));
                    break;
                case "server_info":
                    // age is always 0 here, while rippled reports the seconds since the validated
                    // ledger closed.
                    result = new JSONObject().put("info", new JSONObject().put("build_version", "standin")
                            .put("server_state", "full").put("complete_ledgers", "1-" + mLedgerIndex)
                            .put("validated_ledger", new JSONObject().put("seq", mLedgerIndex)
                                    .put("base_fee_xrp", BASE_FEE / 1e6).put("reserve_base_xrp", RESERVE_BASE / 1e6)
                                    .put("reserve_inc_xrp", RESERVE_INC / 1e6).put("age", 0)));
                    break;
                default:
                    throw new RippledError("unknownCmd", "Unknown method.");
            }
            reply.put("status", "success").put("result", result);
        } catch (RuntimeException e) {
            // rippled's error replies also carry a numeric error_code, which this stub leaves out.
            reply.put("status", "error").put("request", request)
                    .put("error", e instanceof RippledError ? ((RippledError) e).error : "invalidParams")
                    .put(e instanceof RippledError && ((RippledError) e).error.equals("invalidTransaction")
                            ? "error_exception" : "error_message", String.valueOf(e.getMessage()));
        }
        client.send(reply.toString());
    }
}
