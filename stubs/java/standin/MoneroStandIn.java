/*
 * Stand-in for the Monero wallet server that CnServerClient speaks to: JSON-RPC 2.0 over a websocket at the URL's
 * path, the account (address and secret view key) in the query. One chain in memory: a genesis block of outputs held
 * by the stand-in's faucet (also the decoys of every ring), then one block per accepted transaction. It scans the
 * chain with each account's view key for its outputs, keeps the key images an account reports, and answers
 * get_history, transaction.get, transaction.build (construction data: inputs with rings of 11, decoys from the chain,
 * destinations, change, the payment id in extra, the fee), transaction.broadcast, account.transaction.set_info,
 * get_txs_missing_data and account.log; it pushes status (the hash of the account's history) and the height. A
 * broadcast transaction must be RingCT of type CLSAG whose rings are outputs of the chain, whose key images were never
 * spent, whose CLSAGs and bulletproof verify, whose commitments balance with the fee and whose fee covers its size.
 * fund pays an address from the faucet with a transaction signed by the wallet's own TxSigner and checked the same way.
 */
package standin;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.MoneroMain;
import com.evrevia.core.wallet.families.cryptonote.CnAddress;
import com.evrevia.core.wallet.families.cryptonote.Crypto;
import com.evrevia.core.wallet.families.cryptonote.Ctkey;
import com.evrevia.core.wallet.families.cryptonote.CtkeyM;
import com.evrevia.core.wallet.families.cryptonote.CtkeyV;
import com.evrevia.core.wallet.families.cryptonote.Fork;
import com.evrevia.core.wallet.families.cryptonote.PublicKey;
import com.evrevia.core.wallet.families.cryptonote.RctSig;
import com.evrevia.core.wallet.families.cryptonote.SecretKey;
import com.evrevia.core.wallet.families.cryptonote.Transaction;
import com.evrevia.core.wallet.families.cryptonote.TxExtraField;
import com.evrevia.core.wallet.families.cryptonote.TxExtraPubKey;
import com.evrevia.core.wallet.families.cryptonote.TxIn;
import com.evrevia.core.wallet.families.cryptonote.TxOut;
import com.evrevia.core.wallet.families.cryptonote.TxOutToKey;
import com.evrevia.core.wallet.families.cryptonote.TxSigner;
import com.evrevia.core.wallet.families.cryptonote.Utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import mjson.Json;

/**
 * Handles each websocket request under the object's lock, so builds, broadcasts and history reads
 * see one consistent chain, outputs list and spent-image set. A connection gets an account only if
 * the query's view key matches the address's public view key; requests without an account get an
 * error reply. Each broadcast or mine pushes a fresh status and height to every client that has an
 * account. fund runs the same path as a client: it builds construction data from the faucet's
 * unspent outputs, signs with TxSigner and submits through broadcast, so its transactions pass the
 * same checks.
 */
public class MoneroStandIn extends WebSocketStandIn {
    /** Piconero per byte of a transaction. */
    public static final long FEE_PER_BYTE = 20_000;
    private static final int RING_SIZE = 11;
    private static final int SPENDABLE_AGE = 10;
    private static final int GENESIS_OUTPUTS = 40;
    private static final long GENESIS_AMOUNT = 10_000_000_000_000_000L;

    private final CoinType mCoin;
    private final Account mFaucet;
    private final byte[] mFaucetSpendKey = Crypto.random_scalar();
    /** The chain's outputs by global index: the output key and its commitment. */
    private final List<Ctkey> mOutputs = new ArrayList<>();
    private final List<Tx> mChain = new ArrayList<>();
    private final Set<String> mSpentKeyImages = new HashSet<>();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<Client, Account> mClientAccounts = new ConcurrentHashMap<>();
    private final java.util.Random mRandom = new java.util.Random();
    /** Past v14, where the wallet signs CLSAG transactions. */
    private int mHeight = 2_300_000;

    /** A transaction of the chain: its outputs' keys, the transaction key, the RingCT base, the key images spent. */
    private static final class Tx {
        String hash;
        byte[] raw;
        byte[] txPubKey;
        List<byte[]> outKeys = new ArrayList<>();
        RctSig rv;
        List<byte[]> keyImages = new ArrayList<>();
        int height;
        int idx;
        long timestamp;
        int firstOutput;
    }

    /** An account the stand-in knows from a connection (or its faucet), with the key images and info it reported. */
    private static final class Account {
        String address;
        byte[] spendPub;
        byte[] viewKey;
        final Map<String, Json> outs = new HashMap<>();
        final Map<String, String> info = new HashMap<>();
        final Set<String> keyImages = new HashSet<>();
    }

    /** An output of an account: where it is, its amount and mask. */
    private static final class Owned {
        Tx tx;
        int index;
        long amount;
        byte[] mask;
    }

    public MoneroStandIn(int port) throws IOException {
        super(port, "standin-monero");
        mCoin = MoneroMain.get();
        byte[] viewKey = Crypto.getSecretViewKeyFromSecretSpendKey(mFaucetSpendKey);
        mFaucet = account(address(Crypto.getPublicKey(mFaucetSpendKey), Crypto.getPublicKey(viewKey)), viewKey);
        // the genesis: outputs to the faucet, rG as the transaction key, as a wallet makes them
        Tx genesis = new Tx();
        byte[] r = Crypto.random_scalar();
        genesis.txPubKey = Crypto.scalarmultBase(r);
        genesis.hash = Utils.toHex(Crypto.cn_fast_hash(genesis.txPubKey));
        genesis.rv = new RctSig();
        genesis.rv.type = 5;
        genesis.rv.outPk = new CtkeyV();
        genesis.rv.outPk.m = new ArrayList<>();
        byte[] derivation = Crypto.generate_key_derivation(new PublicKey(Crypto.getPublicKey(viewKey)), new SecretKey(r));
        for (int i = 0; i < GENESIS_OUTPUTS; i++) {
            byte[] sharedSec = Crypto.derivation_to_scalar(derivation, i);
            genesis.outKeys.add(Crypto.derive_public_key(derivation, i, new PublicKey(mFaucet.spendPub)));
            RctSig.EcdhTuple t = new RctSig.EcdhTuple();
            java.nio.ByteBuffer.wrap(t.amount).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(GENESIS_AMOUNT);
            Ctkey c = new Ctkey();
            c.mask = Crypto.commit(GENESIS_AMOUNT, Crypto.genCommitmentMask(sharedSec));
            genesis.rv.outPk.m.add(c);
            Crypto.ecdhEncode(t, sharedSec, true);
            genesis.rv.ecdhInfo.add(t);
        }
        addToChain(genesis, mHeight - 100);
    }

    /** Usage: MoneroStandIn PORT; then type fund ADDRESS PICONERO or mine [BLOCKS]. */
    public static void main(String[] args) throws IOException {
        MoneroStandIn server = new MoneroStandIn(Integer.parseInt(args[0]));
        System.out.println("Monero stand-in on ws://127.0.0.1:" + server.getPort() + "/monero");
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(server.command(line.trim().split("\\s+")));
        }
    }

    /** The console's commands: fund ADDRESS PICONERO, mine [BLOCKS]. */
    public String command(String... words) {
        try {
            if (words.length == 3 && words[0].equals("fund")) {
                return fund(words[1], Long.parseLong(words[2]));
            } else if (words.length <= 2 && words[0].equals("mine")) {
                mine(words.length == 2 ? Integer.parseInt(words[1]) : 1);
                return "height " + mHeight;
            }
            return "commands: fund ADDRESS PICONERO | mine [BLOCKS]";
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    /** Pays the address from the faucet in a transaction of its own block; returns the transaction's hash. */
    public String fund(String address, long piconero) {
        Json build;
        synchronized (this) {
            build = build(mFaucet, Json.object("destinations", Json.object(address, piconero), "transactions",
                    faucetOutputs(), "empty_wallet", false));
        }
        try {
            List<TxSigner.SignedTxWithTxKeys> signed = TxSigner.signTransactions(mCoin, mFaucet.address,
                    Utils.toHex(mFaucet.viewKey), Utils.toHex(mFaucetSpendKey), build, Fork.get_fork_version(mCoin, mHeight));
            byte[] raw = signed.get(0).tx.serialize();
            String error = broadcast(raw);
            if (error != null) {
                throw new IllegalStateException(error);
            }
            return signed.get(0).tx.calcHash().toHex();
        } catch (Exception e) {
            throw new IllegalStateException("cannot fund: " + e.getMessage(), e);
        }
    }

    /** Adds empty blocks. */
    public synchronized void mine(int blocks) {
        // Only the height moves: no block, miner transaction or output is recorded, so mined
        // heights add nothing to mOutputs or mChain, whereas every Monero block carries a miner
        // transaction that creates a new output.
        mHeight += blocks;
        notifyClients();
    }

    public synchronized int getHeight() {
        return mHeight;
    }

    /** Checks and accepts a raw transaction into a new block; null, or why it was refused. */
    public synchronized String broadcast(byte[] raw) {
        Tx t = new Tx();
        Transaction tx;
        try {
            tx = Transaction.deserialize(raw);
            if (tx.version != 2 || tx.rctSig == null || tx.rctSig.type != 5 || tx.vin.isEmpty() || tx.rctSig.p == null) {
                return "not a RingCT transaction of type CLSAG";
            }
            CtkeyM mixRing = new CtkeyM();
            mixRing.m = new ArrayList<>();
            for (TxIn in : tx.vin) {
                CtkeyV ring = new CtkeyV();
                ring.m = new ArrayList<>();
                long index = 0;
                for (Json offset : in.toJson().at("key_offsets").asJsonList()) {
                    index += offset.asLong();
                    if (index >= mOutputs.size()) {
                        return "a ring member is not an output of the chain";
                    }
                    ring.m.add(mOutputs.get((int) index));
                }
                if (ring.size() != RING_SIZE) {
                    return "ring size " + ring.size() + " instead of " + RING_SIZE;
                }
                mixRing.m.add(ring);
            }
            t.keyImages = tx.getInsKeyImages();
            Set<String> images = new HashSet<>();
            for (byte[] image : t.keyImages) {
                if (mSpentKeyImages.contains(Utils.toHex(image)) || !images.add(Utils.toHex(image))) {
                    return "double spend: key image " + Utils.toHex(image) + " already spent";
                }
            }
            if (!Crypto.verRctSimple(tx.rctSig, tx.calcPrefixHash(), mixRing, t.keyImages)) {
                return "invalid RingCT signature (CLSAG, bulletproof or balance)";
            }
            if (tx.rctSig.txnFee < FEE_PER_BYTE * raw.length) {
                return "fee " + tx.rctSig.txnFee + " below " + FEE_PER_BYTE + " per byte";
            }
            TxExtraField pubKey = TxExtraField.findByType(tx.extra, TxExtraPubKey.class);
            if (pubKey == null) {
                return "no transaction public key";
            }
            t.txPubKey = Utils.toByteArray(pubKey.toJson().at("pub_key").asString());
            for (TxOut out : tx.vout) {
                t.outKeys.add(((TxOutToKey) out.target).key.get());
            }
            t.hash = tx.calcHash().toHex();
        } catch (Exception e) {
            return "malformed transaction: " + e;
        }
        t.raw = raw;
        t.rv = tx.rctSig;
        for (byte[] image : t.keyImages) {
            mSpentKeyImages.add(Utils.toHex(image));
        }
        mHeight++;
        // The transaction is confirmed at once, with no pool stage, whereas in Monero a relayed
        // transaction waits in the transaction pool until a mined block includes it.
        addToChain(t, mHeight);
        notifyClients();
        return null;
    }

    private void addToChain(Tx t, int height) {
        t.height = height;
        t.idx = 1; // 0 is the miner transaction's place
        t.timestamp = System.currentTimeMillis() / 1000;
        t.firstOutput = mOutputs.size();
        for (int i = 0; i < t.outKeys.size(); i++) {
            Ctkey member = new Ctkey();
            member.dest = t.outKeys.get(i);
            member.mask = t.rv.outPk.m.get(i).mask;
            mOutputs.add(member);
        }
        mChain.add(t);
        for (Owned o : owned(mFaucet, t)) {
            mFaucet.keyImages.add(Utils.toHex(faucetKeyImage(o)));
        }
    }

    private byte[] faucetKeyImage(Owned o) {
        byte[] derivation = Crypto.generate_key_derivation(new PublicKey(o.tx.txPubKey), new SecretKey(mFaucet.viewKey));
        return Crypto.generate_key_image(o.tx.outKeys.get(o.index),
                Crypto.derive_secret_key(derivation, o.index, mFaucetSpendKey));
    }

    /** The faucet's unspent outputs as a build request lists them. */
    private Json faucetOutputs() {
        Json txs = Json.object();
        for (Tx t : mChain) {
            Json idxs = Json.array();
            for (Owned o : owned(mFaucet, t)) {
                if (!mSpentKeyImages.contains(Utils.toHex(faucetKeyImage(o)))) {
                    idxs.add(o.index);
                }
            }
            if (idxs.asJsonList().size() > 0) {
                txs.set(t.hash, Json.object("idxs", idxs, "miner_tx", false));
            }
        }
        return txs;
    }

    private Account account(String address, byte[] viewKey) {
        return mAccounts.computeIfAbsent(address, a -> {
            Account account = new Account();
            account.address = a;
            account.viewKey = viewKey;
            account.spendPub = keys(a)[0];
            return account;
        });
    }

    private String address(byte[] spendPub, byte[] viewPub) {
        try {
            return new CnAddress(mCoin, false, null, spendPub, viewPub).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The public spend and view keys of an address (its value: a one-byte varint prefix, then both keys). */
    private byte[][] keys(String address) {
        try {
            byte[] value = new CnAddress(mCoin, address).getValue();
            return new byte[][] {Arrays.copyOfRange(value, 1, 33), Arrays.copyOfRange(value, 33, 65)};
        } catch (Exception e) {
            throw new IllegalArgumentException("bad address " + address);
        }
    }

    /** The account's outputs in the transaction, found with its view key, with their amounts and masks. */
    private List<Owned> owned(Account account, Tx t) {
        List<Owned> res = new ArrayList<>();
        byte[] derivation = Crypto.generate_key_derivation(new PublicKey(t.txPubKey), new SecretKey(account.viewKey));
        for (int i = 0; derivation != null && i < t.outKeys.size(); i++) {
            if (Arrays.equals(t.outKeys.get(i), Crypto.derive_public_key(derivation, i, new PublicKey(account.spendPub)))) {
                Owned o = new Owned();
                o.tx = t;
                o.index = i;
                o.mask = new byte[32];
                o.amount = Crypto.decodeRct(t.rv, new PublicKey(t.txPubKey), new SecretKey(account.viewKey), i, o.mask);
                res.add(o);
            }
        }
        return res;
    }

    private boolean concerns(Account account, Tx t) {
        return t.raw != null && (t.keyImages.stream().anyMatch(k -> account.keyImages.contains(Utils.toHex(k)))
                || !owned(account, t).isEmpty());
    }

    /** Hash of "hash:height:" of the account's transactions by height, index and descending hash, as the wallet makes it. */
    private String status(Account account) {
        List<Tx> txs = new ArrayList<>();
        for (Tx t : mChain) {
            if (concerns(account, t)) {
                txs.add(t);
            }
        }
        txs.sort((a, b) -> a.height != b.height ? a.height - b.height : a.idx != b.idx ? a.idx - b.idx : b.hash.compareTo(a.hash));
        StringBuilder sb = new StringBuilder();
        txs.forEach(t -> sb.append(t.hash).append(':').append(t.height).append(':'));
        return Utils.toHex(Crypto.cn_fast_hash(sb.toString().getBytes(StandardCharsets.US_ASCII)));
    }

    private void notifyClients() {
        mClientAccounts.forEach(this::sendStatus);
    }

    private void sendStatus(Client client, Account account) {
        client.send(Json.object("jsonrpc", "2.0", "method", "notification", "params", Json.object("type", "status",
                "status", status(account), "bc_info", Json.object("height", mHeight))).toString());
    }

    @Override
    protected void opened(Client client) {
        Map<String, String> query = new HashMap<>();
        String path = client.path == null ? "" : client.path;
        for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        synchronized (this) {
            try {
                byte[] viewKey = Utils.toByteArray(query.get("view_key"));
                if (!Arrays.equals(Crypto.getPublicKey(viewKey), keys(query.get("address"))[1])) {
                    throw new IllegalArgumentException("view key of another address");
                }
                Account account = account(query.get("address"), viewKey);
                mClientAccounts.put(client, account);
                sendStatus(client, account);
            } catch (RuntimeException e) {
                client.send(Json.object("jsonrpc", "2.0", "id", 0, "error",
                        Json.object("code", -1, "message", "bad account: " + e.getMessage())).toString());
            }
        }
    }

    @Override
    protected synchronized void answer(Client client, String text) {
        Json request = Json.read(text);
        Json reply = Json.object("jsonrpc", "2.0", "id", request.at("id"));
        Account account = mClientAccounts.get(client);
        Json params = request.has("params") ? request.at("params") : Json.object();
        String method = request.at("method").asString();
        try {
            if (account == null) {
                throw new IllegalArgumentException("no account");
            }
            switch (method) {
                case "blockchain.address.get_history": {
                    StringBuilder sb = new StringBuilder();
                    mChain.stream().filter(t -> concerns(account, t))
                            .forEach(t -> sb.append(t.hash).append(':').append(t.height).append(':'));
                    reply.set("result", sb.toString());
                    break;
                }
                case "blockchain.transaction.get": {
                    Tx t = find(params.at("tx_hash").asString());
                    Json result = Json.object("height", t.height, "idx", t.idx, "data", Utils.toHex(t.raw), "timestamp", t.timestamp);
                    if (account.outs.containsKey(t.hash)) {
                        result.set("outs", account.outs.get(t.hash));
                    }
                    if (account.info.containsKey(t.hash)) {
                        result.set("info", account.info.get(t.hash));
                    }
                    reply.set("result", result);
                    break;
                }
                case "blockchain.transaction.build":
                    reply.set("result", build(account, params));
                    break;
                case "blockchain.transaction.broadcast": {
                    String error = broadcast(Utils.toByteArray(params.at("raw_tx").asString()));
                    if (error != null) {
                        throw new IllegalArgumentException(error);
                    }
                    reply.set("result", true);
                    break;
                }
                case "account.transaction.set_info": {
                    String hash = find(params.at("tx_hash").asString()).hash;
                    if (params.has("key_images")) {
                        Json outs = account.outs.computeIfAbsent(hash, h -> Json.array());
                        for (Json ki : params.at("key_images").asJsonList()) {
                            outs.add(Json.object("idx", ki.at("vout_index"), "key_image", ki.at("key_image")));
                            account.keyImages.add(ki.at("key_image").asString());
                        }
                    }
                    if (params.has("info")) {
                        account.info.put(hash, params.at("info").asString());
                    }
                    reply.set("result", true);
                    break;
                }
                case "account.transaction.get_txs_missing_data": {
                    Json hashes = Json.array();
                    mChain.stream().filter(t -> t.raw != null && !owned(account, t).isEmpty() && !account.outs.containsKey(t.hash))
                            .forEach(t -> hashes.add(t.hash));
                    reply.set("result", hashes);
                    break;
                }
                case "account.log":
                    reply.set("result", true);
                    break;
                default:
                    throw new IllegalArgumentException("unknown method " + method);
            }
        } catch (RuntimeException e) {
            reply.set("error", Json.object("code", -1, "message", String.valueOf(e.getMessage())));
        }
        if (request.has("id")) {
            client.send(reply.toString());
        }
        if (method.equals("account.transaction.get_txs_missing_data") && account != null) {
            sendStatus(client, account); // the account listens once it asked its first question
        }
    }

    private Tx find(String hash) {
        return mChain.stream().filter(t -> t.hash.equals(hash) && t.raw != null).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no transaction " + hash));
    }

    /**
     * The construction data of one transaction from the account's listed outputs to the destinations: inputs picked in
     * chain order until they cover the amounts and the fee (all of them to empty the wallet), each with a ring of 11
     * outputs of the chain, the change back to the account and the payment id in extra.
     */
    private Json build(Account account, Json params) {
        List<Owned> available = new ArrayList<>();
        for (Map.Entry<String, Json> e : params.at("transactions").asJsonMap().entrySet()) {
            Tx t = mChain.stream().filter(c -> c.hash.equals(e.getKey())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no transaction " + e.getKey()));
            if (t.height + SPENDABLE_AGE > mHeight) {
                continue;
            }
            Set<Integer> idxs = new HashSet<>();
            e.getValue().at("idxs").asJsonList().forEach(i -> idxs.add(i.asInteger()));
            owned(account, t).stream().filter(o -> idxs.contains(o.index)).forEach(available::add);
        }
        boolean sweep = params.has("empty_wallet") && params.at("empty_wallet").asBoolean();
        Map<String, Object> dests = params.at("destinations").asMap();
        long amount = dests.values().stream().mapToLong(v -> ((Number) v).longValue()).sum();
        List<Owned> inputs = new ArrayList<>();
        long in = 0;
        for (Owned o : available) {
            if (!sweep && in >= amount + fee(inputs.size())) {
                break;
            }
            inputs.add(o);
            in += o.amount;
        }
        long fee = fee(inputs.size());
        if (inputs.isEmpty() || in < amount + fee || sweep && dests.size() != 1) {
            throw new IllegalArgumentException("not enough unlocked money: " + in + " for " + amount + " and fee " + fee);
        }
        Json sources = Json.array();
        for (Owned o : inputs) {
            int real = o.tx.firstOutput + o.index;
            TreeSet<Integer> ring = new TreeSet<>(Collections.singleton(real));
            while (ring.size() < Math.min(RING_SIZE, mOutputs.size())) {
                // Decoys are drawn uniformly from every output of the chain, including outputs
                // younger than the spendable age, whereas Monero's wallet picks decoys only among
                // unlocked outputs, by a gamma distribution weighted toward recent ones.
                ring.add(mRandom.nextInt(mOutputs.size()));
            }
            Json outputs = Json.array();
            for (int g : ring) {
                outputs.add(Json.array(g, Json.object("dest", Utils.toHex(mOutputs.get(g).dest), "mask",
                        Utils.toHex(mOutputs.get(g).mask))));
            }
            sources.add(Json.object("outputs", outputs, "real_output", ring.headSet(real).size(),
                    "real_out_tx_key", Utils.toHex(o.tx.txPubKey), "real_out_additional_tx_keys", Json.array(),
                    "real_output_in_tx_index", o.index, "amount", o.amount, "rct", 1, "mask", Utils.toHex(o.mask)));
        }
        Json destinations = Json.array();
        for (Map.Entry<String, Object> d : dests.entrySet()) {
            destinations.add(destination(d.getKey(), sweep ? in - fee : ((Number) d.getValue()).longValue()));
        }
        long change = sweep ? 0 : in - amount - fee;
        Json splitted = destinations.dup();
        if (change > 0) {
            splitted.add(destination(account.address, change));
        }
        String extra = "";
        Json pid = params.has("payment_id") ? params.at("payment_id") : null;
        if (pid != null && pid.isString() && (pid.asString().length() == 16 || pid.asString().length() == 64)) {
            extra = String.format("02%02x%02x", pid.asString().length() / 2 + 1, pid.asString().length() == 16 ? 1 : 0)
                    + pid.asString();
        }
        return Json.array(Json.object("fee", fee, "construction_data", Json.object("sources", sources,
                "splitted_dsts", splitted, "dests", destinations, "change_dts", destination(account.address, change),
                "extra", extra)));
    }

    /** The fee of a transaction with this many inputs and two outputs, by a size above what the wallet makes. */
    private static long fee(int inputs) {
        return FEE_PER_BYTE * (1_600 + 800L * Math.max(inputs, 1));
    }

    private Json destination(String address, long amount) {
        byte[][] keys = keys(address);
        boolean sub;
        try {
            sub = new CnAddress(mCoin, address).isSubaddress();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad address " + address);
        }
        return Json.object("amount", amount, "is_subaddress", sub ? 1 : 0, "addr",
                Json.object("m_spend_public_key", Utils.toHex(keys[0]), "m_view_public_key", Utils.toHex(keys[1])));
    }
}
