/*
 * Stands in for an Electrum server (protocol 1.4, as ElectrumX serves it) together with the bitcoind and Omni Core
 * node behind it, for Bitcoin-family coins whose addresses bitcoinj parses (base58 with one-byte versions, bech32)
 * and for Bitcoin Cash (cash addresses too).
 * It listens on 127.0.0.1 (plain TCP, newline-delimited JSON-RPC) and keeps a chain in memory: synthetic 80-byte
 * headers (time = 1600000000 + 600 * height; no proof of work, no merkle root: the wallet checks neither), the
 * transactions that fund() and accepted broadcasts added, and Omni balances. Broadcasts are checked as a node would:
 * every input spends a known unspent output with a valid signature (bitcoinj correctlySpends; for P2WPKH and
 * P2SH-P2WPKH also the witness key against the program, which bitcoinj leaves out), and the inputs cover the
 * outputs. Bitcoin Cash is checked as its chain does since the fork: cash addresses, and P2PKH inputs signed with
 * SIGHASH_FORKID over the BIP143 digest, which covers the amount of the spent output (other signatures are refused).
 */
package standin;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.families.BitCashFamily;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.families.bitcoincash.CashAddr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.SignatureDecodeException;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.core.Utils;
import org.bitcoinj.core.VerificationException;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptChunk;
import org.bitcoinj.script.ScriptException;
import org.bitcoinj.script.ScriptPattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Electrum JSON-RPC from an in-memory chain that tests fill through fund, mine, setTip,
 * fundOmni and broadcast, and after each change it recomputes every client's subscribed statuses
 * and tip and notifies those that changed. Unlike ElectrumX, it listens only on plain TCP, serves
 * synthetic headers without proof of work, answers fees with fixed rates, adds Omni methods and
 * history fields, and checks broadcasts far less than a node does.
 */
public class ElectrumStandIn implements AutoCloseable {
    private static final long GENESIS_TIME = 1_600_000_000L;
    /** blockchain.estimatefee and blockchain.relayfee, in coins per kB. */
    private static final double FEE_RATE = 0.0001;
    private static final double RELAY_FEE = 0.00001;
    /** "omni", version 0, type 0 (simple send). */
    private static final byte[] OMNI_SIMPLE_SEND = {0x6f, 0x6d, 0x6e, 0x69, 0, 0, 0, 0};
    /** Bitcoin Cash's sighash flag (fork id 0). */
    private static final int SIGHASH_FORKID = 0x40;

    /** A server-side error answer {"code","message"}. */
    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Entry {
        final Transaction tx;
        int height; // 0: mempool

        Entry(Transaction tx, int height) {
            this.tx = tx;
            this.height = height;
        }
    }

    /** A subscribed address or script hash: the method and param to notify with, the status last sent. */
    private static class Subscription {
        final String method;
        final String param;
        String status;

        Subscription(String method, String param, String status) {
            this.method = method;
            this.param = param;
            this.status = status;
        }
    }

    private class Client implements Runnable {
        final Socket socket;
        final Writer writer;
        final Map<String, Subscription> subscriptions = new HashMap<>();
        int headersTip = -1; // -1: not subscribed

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (ElectrumStandIn.this) { // no notification overtakes the answer
                        send(answer(this, line));
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                mClients.remove(this);
                close();
            }
        }

        synchronized void send(JSONObject message) {
            try {
                writer.write(message.toString());
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private final NetworkParameters mParams;
    private final Map<Sha256Hash, Entry> mTxs = new LinkedHashMap<>(); // in chain order
    private final List<Transaction> mAccepted = new ArrayList<>();
    private final List<byte[]> mHeaders = new ArrayList<>();
    private final Map<String, Map<Integer, Long>> mOmniBalances = new HashMap<>();
    private final Map<Sha256Hash, JSONObject> mOmniTxs = new HashMap<>();
    private final List<Client> mClients = new CopyOnWriteArrayList<>();
    private int mTip;
    private long mFunded;
    private ServerSocket mServer;
    private boolean mOnline = true; // guarded by mClients

    public ElectrumStandIn(NetworkParameters params) {
        mParams = Objects.requireNonNull(params);
    }

    /** Listens on 127.0.0.1:port (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptClients, "electrum-standin-" + mServer.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return mServer.getLocalPort();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    private void acceptClients() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                Client client = new Client(socket);
                synchronized (mClients) {
                    if (!mOnline) {
                        socket.close();
                        continue;
                    }
                    mClients.add(client);
                }
                Thread thread = new Thread(client, "electrum-standin-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Offline: closes every connection and refuses new ones until set online again. */
    public void setOnline(boolean online) {
        synchronized (mClients) {
            mOnline = online;
            if (!online) {
                for (Client client : mClients) {
                    client.close();
                }
            }
        }
    }

    /**
     * A transaction paying sats to scriptPubKey, confirmed at height (0: in the mempool; the tip moves up to height).
     * Its one input spends an output nobody knows: the funding itself is not checked.
     */
    public synchronized Transaction fund(Script scriptPubKey, long sats, int height) {
        Transaction tx = new Transaction(mParams);
        byte[] tag = ("fund " + mFunded++).getBytes(StandardCharsets.UTF_8);
        tx.addInput(new TransactionInput(mParams, tx, new ScriptBuilder().data(tag).build().getProgram(),
                new TransactionOutPoint(mParams, 0, Sha256Hash.of(tag))));
        tx.addOutput(Coin.valueOf(sats), scriptPubKey);
        mTxs.put(tx.getTxId(), new Entry(tx, height));
        mTip = Math.max(mTip, height);
        notifyClients();
        return tx;
    }

    /** Whether a client subscribed to the script's address (tests fund it once its wallet listens). */
    public synchronized boolean isSubscribed(Script scriptPubKey) {
        String key = scriptHash(scriptPubKey);
        for (Client client : mClients) {
            if (client.subscriptions.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setTip(int height) {
        mTip = height;
        notifyClients();
    }

    public synchronized int getTip() {
        return mTip;
    }

    /** Confirms the mempool in a new block; notifies headers and statuses. */
    public synchronized void mine() {
        mTip++;
        for (Entry entry : mTxs.values()) {
            if (entry.height == 0) {
                entry.height = mTip;
            }
        }
        notifyClients();
    }

    /** Broadcasts accepted so far. */
    public synchronized List<Transaction> accepted() {
        return new ArrayList<>(mAccepted);
    }

    /** Satoshis paid to the script so far: {all, in blocks}. */
    public synchronized long[] received(Script script) {
        String key = scriptHash(script);
        long[] received = new long[2];
        for (Entry entry : mTxs.values()) {
            for (TransactionOutput output : entry.tx.getOutputs()) {
                if (scriptHash(output.getScriptPubKey()).equals(key)) {
                    received[0] += output.getValue().value;
                    received[1] += entry.height > 0 ? output.getValue().value : 0;
                }
            }
        }
        return received;
    }

    /** A signed transaction taken as a client's broadcast is; its id. @throws IllegalArgumentException if refused */
    public synchronized String broadcast(Transaction tx) {
        try {
            return broadcast(Utils.HEX.encode(tx.bitcoinSerialize()));
        } catch (RpcError e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** Gives the address units (indivisible units) of the Omni property. */
    public synchronized void fundOmni(String address, int propertyId, long units) {
        mOmniBalances.computeIfAbsent(address, a -> new HashMap<>()).merge(propertyId, units, Long::sum);
    }

    @Override
    public void close() {
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException e) {
            // closed already
        }
        setOnline(false);
    }

    // requests

    private JSONObject answer(Client client, String line) {
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0");
        try {
            JSONObject request = new JSONObject(line);
            reply.put("id", request.has("id") ? request.get("id") : JSONObject.NULL);
            try {
                reply.put("result", handle(client, request.getString("method"), request.optJSONArray("params")));
            } catch (JSONException | IllegalArgumentException e) {
                throw new RpcError(-32602, "invalid params: " + e.getMessage());
            }
        } catch (JSONException e) {
            reply.put("id", JSONObject.NULL).put("error", new JSONObject().put("code", -32700).put("message", "parse error"));
        } catch (RpcError e) {
            reply.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
        }
        return reply;
    }

    private synchronized Object handle(Client client, String method, JSONArray params) throws RpcError {
        params = params != null ? params : new JSONArray();
        switch (method) {
            case "server.version":
                return new JSONArray().put("Evrevia Electrum stand-in").put("1.4");
            case "server.ping":
                return JSONObject.NULL;
            case "blockchain.headers.subscribe":
                client.headersTip = mTip;
                return headerJson(mTip);
            case "blockchain.block.header":
                // Only the height is read. An optional checkpoint height is ignored, so no branch
                // or root is ever returned, unlike ElectrumX under protocol 1.4.
                int height = params.getInt(0);
                if (height < 0 || height > mTip) {
                    throw new RpcError(1, "height " + height + " out of range");
                }
                return Utils.HEX.encode(header(height));
            case "blockchain.estimatefee":
                // This rate is fixed whatever block count the params ask for. ElectrumX asks its
                // node for an estimate and can answer -1 when the node has none.
                return FEE_RATE;
            case "blockchain.relayfee":
                return RELAY_FEE;
            case "blockchain.transaction.get":
                // The optional verbose flag is ignored, so the answer is always raw hex, where
                // ElectrumX can return the node's decoded transaction.
                Entry entry = mTxs.get(Sha256Hash.wrap(params.getString(0)));
                if (entry == null) {
                    throw new RpcError(2, "unknown transaction " + params.getString(0));
                }
                return Utils.HEX.encode(entry.tx.bitcoinSerialize());
            case "blockchain.transaction.broadcast":
                return broadcast(params.getString(0));
            case "omni.address.get_balance":
                Long units = mOmniBalances.getOrDefault(params.getString(0), new HashMap<>()).get(params.getInt(1));
                return new JSONObject().put("balance", omniAmount(units != null ? units : 0));
            default:
                return handleScriptMethod(client, method, params);
        }
    }

    private Object handleScriptMethod(Client client, String method, JSONArray params) throws RpcError {
        int dot = method.lastIndexOf('.');
        String kind = method.substring(0, Math.max(dot, 0));
        if (!kind.equals("blockchain.address") && !kind.equals("blockchain.scripthash")) {
            throw new RpcError(-32601, "unknown method " + method);
        }
        String param = params.getString(0);
        // ElectrumX dropped the blockchain.address methods before protocol 1.4, but this stub
        // still serves them. It maps each address to the same script hash key that
        // blockchain.scripthash uses.
        String key = kind.equals("blockchain.address") ? scriptHash(outputScript(param)) : param.toLowerCase();
        switch (method.substring(dot + 1)) {
            case "subscribe":
                String status = status(key);
                client.subscriptions.put(key, new Subscription(method, param, status));
                return status != null ? status : JSONObject.NULL;
            case "get_history":
                JSONArray history = new JSONArray();
                for (Entry entry : history(key)) {
                    JSONObject item = new JSONObject().put("tx_hash", entry.tx.getTxId().toString())
                            .put("height", reportedHeight(entry));
                    JSONObject omni = mOmniTxs.get(entry.tx.getTxId());
                    // The extra tx member holding Omni fields is not part of an ElectrumX history
                    // item. Mempool items here also lack the fee member that ElectrumX adds to
                    // them.
                    history.put(omni != null ? item.put("tx", omni) : item);
                }
                return history;
            case "listunspent":
                JSONArray unspent = new JSONArray();
                for (Map.Entry<TransactionOutput, Entry> output : unspent(key).entrySet()) {
                    unspent.put(new JSONObject().put("tx_hash", output.getValue().tx.getTxId().toString())
                            .put("tx_pos", output.getKey().getIndex())
                            .put("height", reportedHeight(output.getValue()))
                            .put("value", output.getKey().getValue().value));
                }
                return unspent;
            case "get_balance":
                long confirmed = 0;
                long unconfirmed = 0;
                // Only unspent outputs are summed. A confirmed output spent by a mempool
                // transaction therefore drops out of confirmed, where ElectrumX keeps it in
                // confirmed and reports the spend as a negative unconfirmed amount.
                for (Map.Entry<TransactionOutput, Entry> output : unspent(key).entrySet()) {
                    if (output.getValue().height > 0) {
                        confirmed += output.getKey().getValue().value;
                    } else {
                        unconfirmed += output.getKey().getValue().value;
                    }
                }
                return new JSONObject().put("confirmed", confirmed).put("unconfirmed", unconfirmed);
            default:
                throw new RpcError(-32601, "unknown method " + method);
        }
    }

    // chain state (callers hold the lock)

    /** The scriptPubKey of an address that bitcoinj parses or, for Bitcoin Cash, of a cash address. */
    private Script outputScript(String address) {
        if (mParams instanceof BitCashFamily && address.indexOf(':') > 0) {
            try {
                return ForkCompat.outputScript(CashAddr.from((BitCashFamily) mParams, address));
            } catch (AddressMalformedException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        return ScriptBuilder.createOutputScript(Address.fromString(mParams, address));
    }

    private static String scriptHash(Script script) {
        return Utils.HEX.encode(Utils.reverseBytes(Sha256Hash.hash(script.getProgram())));
    }

    /** The output an input spends, if known. */
    private TransactionOutput spentOutput(TransactionInput input) {
        Entry parent = mTxs.get(input.getOutpoint().getHash());
        long index = input.getOutpoint().getIndex();
        return parent != null && index < parent.tx.getOutputs().size() ? parent.tx.getOutput(index) : null;
    }

    private boolean isSpent(TransactionOutPoint outPoint) {
        for (Entry entry : mTxs.values()) {
            for (TransactionInput input : entry.tx.getInputs()) {
                if (input.getOutpoint().equals(outPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The transactions paying to or spending from the script hash: confirmed ones by height, then the mempool. */
    private List<Entry> history(String key) {
        List<Entry> confirmed = new ArrayList<>();
        List<Entry> mempool = new ArrayList<>();
        for (Entry entry : mTxs.values()) {
            boolean touches = false;
            for (TransactionOutput output : entry.tx.getOutputs()) {
                touches |= scriptHash(output.getScriptPubKey()).equals(key);
            }
            for (TransactionInput input : entry.tx.getInputs()) {
                TransactionOutput spent = spentOutput(input);
                touches |= spent != null && scriptHash(spent.getScriptPubKey()).equals(key);
            }
            if (touches) {
                (entry.height > 0 ? confirmed : mempool).add(entry);
            }
        }
        confirmed.sort((a, b) -> Integer.compare(a.height, b.height));
        confirmed.addAll(mempool);
        return confirmed;
    }

    private Map<TransactionOutput, Entry> unspent(String key) {
        Map<TransactionOutput, Entry> unspent = new LinkedHashMap<>();
        for (Entry entry : mTxs.values()) {
            for (TransactionOutput output : entry.tx.getOutputs()) {
                if (scriptHash(output.getScriptPubKey()).equals(key)
                        && !isSpent(new TransactionOutPoint(mParams, output.getIndex(), entry.tx.getTxId()))) {
                    unspent.put(output, entry);
                }
            }
        }
        return unspent;
    }

    /** Electrum's height: the block, 0 in the mempool, -1 in the mempool with an unconfirmed parent. */
    private int reportedHeight(Entry entry) {
        if (entry.height > 0) {
            return entry.height;
        }
        for (TransactionInput input : entry.tx.getInputs()) {
            Entry parent = mTxs.get(input.getOutpoint().getHash());
            if (parent != null && parent.height == 0) {
                return -1;
            }
        }
        return 0;
    }

    /** Electrum's status: hex SHA-256 of the history's "txid:height:" items, null without history. */
    private String status(String key) {
        List<Entry> history = history(key);
        if (history.isEmpty()) {
            return null;
        }
        StringBuilder items = new StringBuilder();
        for (Entry entry : history) {
            items.append(entry.tx.getTxId()).append(':').append(reportedHeight(entry)).append(':');
        }
        return Utils.HEX.encode(Sha256Hash.hash(items.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] header(int height) {
        // Each header links to the double SHA-256 of the previous one and holds a zero merkle
        // root. Its bits are fixed at 0x1d00ffff with no hash made to meet them, and the height
        // sits in the nonce field. A client that checked proof of work or merkle proofs would
        // refuse these headers.
        while (mHeaders.size() <= height) {
            int h = mHeaders.size();
            ByteBuffer header = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(1);
            header.put(h == 0 ? new byte[32] : Sha256Hash.hashTwice(mHeaders.get(h - 1)));
            header.put(new byte[32]);
            header.putInt((int) (GENESIS_TIME + 600L * h));
            header.putInt(0x1d00ffff);
            header.putInt(h);
            mHeaders.add(header.array());
        }
        return mHeaders.get(height);
    }

    private JSONObject headerJson(int height) {
        return new JSONObject().put("hex", Utils.HEX.encode(header(height))).put("height", height);
    }

    /** Sends the new tip and the changed statuses to the clients that subscribed to them. */
    private void notifyClients() {
        for (Client client : mClients) {
            if (client.headersTip >= 0 && client.headersTip != mTip) {
                client.headersTip = mTip;
                client.send(notification("blockchain.headers.subscribe", new JSONArray().put(headerJson(mTip))));
            }
            for (Map.Entry<String, Subscription> item : client.subscriptions.entrySet()) {
                Subscription subscription = item.getValue();
                String status = status(item.getKey());
                if (!Objects.equals(status, subscription.status)) {
                    subscription.status = status;
                    client.send(notification(subscription.method, new JSONArray().put(subscription.param)
                            .put(status != null ? status : JSONObject.NULL)));
                }
            }
        }
    }

    private static JSONObject notification(String method, JSONArray params) {
        return new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params);
    }

    // broadcast

    private String broadcast(String hex) throws RpcError {
        Transaction tx;
        try {
            tx = new Transaction(mParams, Utils.HEX.decode(hex));
        } catch (RuntimeException e) {
            throw new RpcError(1, "the transaction was rejected: cannot parse it: " + e.getMessage());
        }
        if (mTxs.containsKey(tx.getTxId())) {
            return tx.getTxId().toString();
        }
        if (tx.isCoinBase() || tx.getInputs().isEmpty()) {
            throw new RpcError(1, "the transaction was rejected: no inputs to spend");
        }
        Set<TransactionOutPoint> spending = new HashSet<>();
        Coin in = Coin.ZERO;
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput input = tx.getInput(i);
            TransactionOutput spent = spentOutput(input);
            if (spent == null || !spending.add(input.getOutpoint()) || isSpent(input.getOutpoint())) {
                throw new RpcError(1, "the transaction was rejected: input " + i + " spends an unknown or spent output");
            }
            try {
                verifyInput(tx, i, spent);
            } catch (ScriptException e) {
                throw new RpcError(1, "the transaction was rejected: input " + i + ": " + e.getMessage());
            }
            in = in.add(spent.getValue());
        }
        // Beyond known, unspent, validly signed inputs, this is the only rule applied. No fee
        // minimum (not even the advertised relay fee), standardness, lock time or size rule is
        // enforced, so broadcasts a node would refuse for those reasons are accepted here.
        if (in.isLessThan(tx.getOutputSum())) {
            throw new RpcError(1, "the transaction was rejected: the outputs spend more than the inputs");
        }
        mTxs.put(tx.getTxId(), new Entry(tx, 0));
        mAccepted.add(tx);
        omniSimpleSend(tx);
        notifyClients();
        return tx.getTxId().toString();
    }

    private void verifyInput(Transaction tx, int index, TransactionOutput spent) {
        if (mParams instanceof BitCashFamily) {
            verifyForkIdInput(tx, index, spent);
            return;
        }
        TransactionInput input = tx.getInput(index);
        Script scriptPubKey = spent.getScriptPubKey();
        TransactionWitness witness = input.getWitness();
        input.getScriptSig().correctlySpends(tx, index, witness, spent.getValue(), scriptPubKey,
                Script.ALL_VERIFY_FLAGS);
        Script program = scriptPubKey;
        if (ScriptPattern.isP2SH(scriptPubKey)) {
            // P2SH-P2WPKH: bitcoinj ran the redeem script but not the witness
            List<ScriptChunk> chunks = input.getScriptSig().getChunks();
            program = chunks.size() == 1 && chunks.get(0).data != null ? new Script(chunks.get(0).data) : null;
            if (program == null || !ScriptPattern.isP2WPKH(program)) {
                return;
            }
            new Script(new byte[0]).correctlySpends(tx, index, witness, spent.getValue(), program,
                    Script.ALL_VERIFY_FLAGS);
        }
        if (ScriptPattern.isP2WPKH(program)
                && !Arrays.equals(Utils.sha256hash160(witness.getPush(1)), ScriptPattern.extractHashFromP2WH(program))) {
            throw new ScriptException(null, "the witness key does not match the program");
        }
    }

    /** Bitcoin Cash: a P2PKH scriptSig [signature, key], strict DER, low S, ALL|NONE|SINGLE with FORKID. */
    private void verifyForkIdInput(Transaction tx, int index, TransactionOutput spent) {
        Script scriptPubKey = spent.getScriptPubKey();
        List<ScriptChunk> chunks = tx.getInput(index).getScriptSig().getChunks();
        if (!ScriptPattern.isP2PKH(scriptPubKey) || chunks.size() != 2 || chunks.get(0).data == null
                || chunks.get(1).data == null || chunks.get(0).data.length == 0) {
            throw new ScriptException(null, "not a P2PKH spend with a signature and a key");
        }
        byte[] sig = chunks.get(0).data;
        byte[] pubKey = chunks.get(1).data;
        if (!Arrays.equals(Utils.sha256hash160(pubKey), ScriptPattern.extractHashFromP2PKH(scriptPubKey))) {
            throw new ScriptException(null, "the key does not match the address");
        }
        if ((sig[sig.length - 1] & SIGHASH_FORKID) == 0) {
            throw new ScriptException(null, "the signature has no SIGHASH_FORKID");
        }
        byte[] withoutForkId = sig.clone();
        withoutForkId[sig.length - 1] &= ~SIGHASH_FORKID;
        TransactionSignature signature;
        try {
            signature = TransactionSignature.decodeFromBitcoin(sig, false, true); // low S
        } catch (SignatureDecodeException | VerificationException e) {
            throw new ScriptException(null, "bad signature: " + e.getMessage());
        }
        Sha256Hash digest = tx.hashForWitnessSignature(index, scriptPubKey.getProgram(), spent.getValue(),
                (byte) signature.sighashFlags);
        if (!TransactionSignature.isEncodingCanonical(withoutForkId)
                || !ECKey.verify(digest.getBytes(), signature, pubKey)) {
            throw new ScriptException(null, "the signature does not verify");
        }
    }

    /*
     * Omni Layer simple send: an OP_RETURN with "omni", version 0, type 0, the property id (4 bytes) and the amount
     * (8 bytes). The sender is the address of the first input, the reference (receiver) the last output that is
     * neither the data nor the sender. Valid when the sender has the amount; the send is kept for the history.
     */

    private void omniSimpleSend(Transaction tx) {
        for (TransactionOutput output : tx.getOutputs()) {
            Script script = output.getScriptPubKey();
            List<ScriptChunk> chunks = script.getChunks();
            if (!ScriptPattern.isOpReturn(script) || chunks.size() != 2 || chunks.get(1).data == null
                    || chunks.get(1).data.length != 20
                    || !Arrays.equals(Arrays.copyOf(chunks.get(1).data, 8), OMNI_SIMPLE_SEND)) {
                continue;
            }
            ByteBuffer payload = ByteBuffer.wrap(chunks.get(1).data);
            int propertyId = payload.getInt(8);
            long amount = payload.getLong(12);
            String sender = address(spentOutput(tx.getInput(0)).getScriptPubKey());
            String reference = null;
            for (TransactionOutput candidate : tx.getOutputs()) {
                String address = address(candidate.getScriptPubKey());
                if (address != null && (reference == null || !address.equals(sender))) {
                    reference = address;
                }
            }
            boolean valid = sender != null && reference != null && amount > 0
                    && mOmniBalances.getOrDefault(sender, new HashMap<>()).getOrDefault(propertyId, 0L) >= amount;
            if (valid) {
                fundOmni(sender, propertyId, -amount);
                fundOmni(reference, propertyId, amount);
            }
            mOmniTxs.put(tx.getTxId(), new JSONObject().put("txid", tx.getTxId().toString())
                    .put("sendingaddress", sender).put("referenceaddress", reference)
                    .put("propertyid", propertyId).put("amount", omniAmount(amount)).put("valid", valid));
            return;
        }
    }

    private String address(Script script) {
        try {
            return ScriptPattern.isOpReturn(script) ? null : script.getToAddress(mParams).toString();
        } catch (ScriptException e) {
            return null;
        }
    }

    /** Units of a divisible property (8 decimals) as Omni Core writes them. */
    private static String omniAmount(long units) {
        // Every property is written with 8 decimals, so fundOmni(address, id, 150000000) reads
        // back as "1.50000000". Omni Core writes indivisible properties as whole numbers instead.
        return new BigDecimal(BigInteger.valueOf(units), 8).toPlainString();
    }

    /**
     * args: port [coin id, default bitcoin.main]. Then reads commands from standard input: "fund ADDRESS SATS"
     * (to the mempool), "mine", "omni ADDRESS PROPERTY_ID UNITS".
     */
    public static void main(String[] args) throws Exception {
        CoreConfig.SUPPORTED_COINS.size(); // registers the coins
        NetworkParameters params = CoinID.typeFromId(args.length > 1 ? args[1] : "bitcoin.main");
        ElectrumStandIn standIn = new ElectrumStandIn(params);
        int port = standIn.start(Integer.parseInt(args[0]));
        System.out.println("Electrum stand-in for " + params.getId() + " on 127.0.0.1:" + port);
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            System.out.println(standIn.command(line.trim().split("\\s+")));
        }
    }

    /** A console command: fund ADDRESS SATS (to the mempool), mine, or omni ADDRESS PROPERTY_ID UNITS; its answer. */
    public String command(String... words) {
        try {
            if (words[0].equals("fund")) {
                return fund(outputScript(words[1]), Long.parseLong(words[2]), 0).getTxId().toString();
            } else if (words[0].equals("mine")) {
                mine();
                return "height " + getTip();
            } else if (words[0].equals("omni")) {
                fundOmni(words[1], Integer.parseInt(words[2]), Long.parseLong(words[3]));
                return "ok";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: fund ADDRESS SATS | mine | omni ADDRESS PROPERTY_ID UNITS";
    }
}
