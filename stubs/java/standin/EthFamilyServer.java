/*
 * Stand-in for the Ethereum and Aion websocket servers the wallet talks to (the protocol is in EthServerClient's
 * class comment): one chain in memory that keeps the balance, nonce and transactions of each address. Every
 * broadcast raw transaction is decoded and verified before it is applied: Ethereum by RLP, the EIP-155 hash of
 * the chain's id and the sender recovered from the secp256k1 signature (bitcoinj); Aion by RLP and the ed25519
 * signature over Blake2b-256 of the unsigned encoding, the sender being the address of the embedded public key.
 * Then the nonce and the funds are checked, the transaction is mined into a new block at once and the block,
 * the transaction and the new balances are pushed to the clients that subscribed to the addresses.
 * The websocket side is WebSocketStandIn's.
 */
package standin;

import com.evrevia.core.coins.aion.BlakeUtil;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.evrevia.core.coins.eth.util.RLP;
import com.evrevia.core.coins.eth.util.RLPElement;
import com.evrevia.core.coins.eth.util.RLPList;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class EthFamilyServer extends WebSocketStandIn {
    private static final long TX_GAS = 21000;

    /** EIP-155 chain id; null for Aion. */
    private final Long mChainId;
    private final BigInteger mGasPrice;

    private final Map<String, BigInteger> mBalances = new HashMap<>();
    /** Transactions each address has sent: its next nonce. */
    private final Map<String, BigInteger> mNonces = new HashMap<>();
    private final List<JSONObject> mTransactions = new ArrayList<>();
    private long mHeight = 0;
    private long mTimestamp = System.currentTimeMillis() / 1000;
    private byte[] mBlockHash = new byte[32];

    private EthFamilyServer(Long chainId, BigInteger gasPrice, int port) throws IOException {
        super("standin-eth", port);
        mChainId = chainId;
        mGasPrice = gasPrice;
    }

    /** An Ethereum chain with this EIP-155 id, gas price 20 gwei; port 0 picks a free port. */
    public static EthFamilyServer ethereum(long chainId, int port) throws IOException {
        return new EthFamilyServer(chainId, BigInteger.valueOf(20_000_000_000L), port);
    }

    /** The Aion chain, energy price 10^10; port 0 picks a free port. */
    public static EthFamilyServer aion(int port) throws IOException {
        return new EthFamilyServer(null, BigInteger.valueOf(10_000_000_000L), port);
    }

    /** Usage: EthFamilyServer ethereum|aion PORT [ADDRESS=AMOUNT ...] (amounts in the smallest unit). */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args[1]);
        EthFamilyServer server = "aion".equals(args[0]) ? aion(port) : ethereum(1, port);
        for (int i = 2; i < args.length; i++) {
            String[] funding = args[i].split("=");
            server.fund(funding[0], new BigInteger(funding[1]));
        }
        System.out.println(args[0] + " stand-in listening on 127.0.0.1:" + server.getPort());
        server.mAcceptor.join();
    }

    /** Credits the address (as a genesis allocation would) and tells its subscribers. */
    public synchronized void fund(String address, BigInteger amount) {
        String account = address.toLowerCase();
        mBalances.merge(account, amount, BigInteger::add);
        push(account, state(account).put("msg", "balance"));
    }

    // chain state

    private static String hex(BigInteger number) {
        return "0x" + number.toString(16);
    }

    private static BigInteger number(RLPElement item) {
        return ByteUtil.bytesToBigInteger(item.getRLPData());
    }

    private static byte[] bytes(RLPElement item) {
        byte[] data = item.getRLPData();
        return data == null ? ByteUtil.EMPTY_BYTE_ARRAY : data;
    }

    private BigInteger balance(String address) {
        return mBalances.getOrDefault(address, BigInteger.ZERO);
    }

    /** The tip and the account: {height, timestamp, balance, nonce} (nonce: the last one used, "" if none). */
    private JSONObject state(String address) {
        BigInteger next = mNonces.getOrDefault(address, BigInteger.ZERO);
        return new JSONObject()
                .put("height", mHeight)
                .put("timestamp", mTimestamp)
                .put("balance", hex(balance(address)))
                .put("nonce", next.signum() == 0 ? "" : hex(next.subtract(BigInteger.ONE)));
    }

    private JSONArray history(String address, long fromHeight) {
        JSONArray txs = new JSONArray();
        for (JSONObject tx : mTransactions) {
            if ((address.equals(tx.getString("from")) || address.equals(tx.getString("to")))
                    && Long.parseLong(tx.getString("blockNumber")) >= fromHeight) {
                txs.put(tx);
            }
        }
        return txs;
    }

    /** Intrinsic gas of a transfer: 21000 plus its data (Ethereum 4/16, Aion 4/64 per zero/other byte). */
    private BigInteger intrinsicGas(byte[] data) {
        long gas = TX_GAS;
        for (byte b : data) {
            gas += b == 0 ? 4 : mChainId == null ? 64 : 16;
        }
        return BigInteger.valueOf(gas);
    }

    private Object contractEvent(JSONObject request) {
        String type = request.optString("type");
        if ("eth_gasPrice".equals(type)) {
            return hex(mGasPrice);
        }
        if ("eth_estimateGas".equals(type)) {
            JSONObject call = request.getJSONObject("eth_estimateGas");
            BigInteger value = new BigInteger(call.optString("value", "0x0").replace("0x", ""), 16);
            String from = call.getString("from").toLowerCase();
            if (balance(from).compareTo(value) < 0) {
                throw new IllegalArgumentException("insufficient funds for transfer: " + from + " has "
                        + hex(balance(from)));
            }
            return hex(intrinsicGas(ByteUtil.fromHexString(call.optString("data", ""))));
        }
        throw new IllegalArgumentException("unsupported contract_event " + type + ": this chain has no contracts");
    }

    /** A verified transfer, to be applied. */
    private static final class Transfer {
        final String hash;
        final String from;
        final String to;
        final BigInteger nonce;
        final BigInteger value;
        final byte[] data;
        final BigInteger gas;
        final BigInteger gasPrice;

        Transfer(byte[] hash, String from, byte[] to, int addressLength, BigInteger nonce, BigInteger value,
                 byte[] data, BigInteger gas, BigInteger gasPrice) {
            if (to.length != addressLength) {
                throw new IllegalArgumentException("no receiver: this chain runs no contracts");
            }
            this.hash = "0x" + Hex.toHexString(hash);
            this.from = from;
            this.to = "0x" + Hex.toHexString(to);
            this.nonce = nonce;
            this.value = value;
            this.data = data;
            this.gas = gas;
            this.gasPrice = gasPrice;
        }
    }

    /** The nine fields of a signed transaction (in both chains). */
    private static RLPList signedFields(byte[] raw) {
        RLPList fields = (RLPList) RLP.decode2(raw).get(0);
        if (fields.size() != 9) {
            throw new IllegalArgumentException("not a signed transaction: " + fields.size() + " fields");
        }
        return fields;
    }

    /** The list of the first count fields, encoded again, and the extra encoded items: what was signed. */
    private static byte[] unsigned(RLPList fields, int count, byte[]... extra) {
        byte[][] items = new byte[count + extra.length][];
        for (int i = 0; i < count; i++) {
            items[i] = RLP.encodeElement(fields.get(i).getRLPData());
        }
        System.arraycopy(extra, 0, items, count, extra.length);
        return RLP.encodeList(items);
    }

    /** Ethereum: [nonce, gasPrice, gas, to, value, data, v, r, s], signed over the EIP-155 hash. */
    private Transfer verifyEthereum(byte[] raw) {
        RLPList fields = signedFields(raw);
        long v = number(fields.get(6)).longValueExact();
        int recId = (int) (v - 35 - 2 * mChainId);
        if (recId != 0 && recId != 1) {
            throw new IllegalArgumentException("not signed for chain " + mChainId + " (v = " + v + ")");
        }
        byte[] sigHash = HashUtil.sha3(unsigned(fields, 6, RLP.encodeLong(mChainId), RLP.encodeElement(null),
                RLP.encodeElement(null)));
        ECKey.ECDSASignature signature = new ECKey.ECDSASignature(number(fields.get(7)), number(fields.get(8)));
        ECKey signer = signature.isCanonical()
                ? ECKey.recoverFromSignature(recId, signature, Sha256Hash.wrap(sigHash), false) : null;
        if (signer == null) {
            throw new IllegalArgumentException("invalid signature");
        }
        byte[] pub = signer.getPubKey();
        String from = "0x" + Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length)));
        return new Transfer(HashUtil.sha3(raw), from, bytes(fields.get(3)), 20, number(fields.get(0)),
                number(fields.get(4)), bytes(fields.get(5)), number(fields.get(2)), number(fields.get(1)));
    }

    /**
     * Aion: [nonce, to, value, data, timestamp, nrg, nrgPrice, type, publicKey ‖ signature], the ed25519
     * signature made over Blake2b-256 of the first eight fields.
     */
    private Transfer verifyAion(byte[] raw) {
        RLPList fields = signedFields(raw);
        byte[] signed = bytes(fields.get(8));
        if (signed.length != 96) {
            throw new IllegalArgumentException("no public key and signature");
        }
        byte[] message = BlakeUtil.blake256(unsigned(fields, 8));
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(signed, 0));
        verifier.update(message, 0, message.length);
        if (!verifier.verifySignature(Arrays.copyOfRange(signed, 32, 96))) {
            throw new IllegalArgumentException("invalid signature");
        }
        byte[] address = BlakeUtil.blake256(Arrays.copyOfRange(signed, 0, 32));
        address[0] = (byte) 0xa0;
        return new Transfer(BlakeUtil.blake256(raw), "0x" + Hex.toHexString(address), bytes(fields.get(1)), 32,
                number(fields.get(0)), number(fields.get(2)), bytes(fields.get(3)), number(fields.get(5)),
                number(fields.get(6)));
    }

    /** Verifies the raw transaction, checks nonce, gas and funds, and mines it into a new block. */
    private JSONObject applyTransaction(byte[] raw) {
        Transfer tx = mChainId == null ? verifyAion(raw) : verifyEthereum(raw);
        BigInteger expected = mNonces.getOrDefault(tx.from, BigInteger.ZERO);
        if (tx.nonce.compareTo(expected) != 0) {
            throw new IllegalArgumentException("nonce too " + (tx.nonce.compareTo(expected) < 0 ? "low" : "high")
                    + ": " + tx.from + " has nonce " + hex(expected) + ", transaction " + hex(tx.nonce));
        }
        BigInteger gasUsed = intrinsicGas(tx.data);
        if (tx.gas.compareTo(gasUsed) < 0) {
            throw new IllegalArgumentException("intrinsic gas too low: " + tx.gas + " < " + gasUsed);
        }
        BigInteger cost = tx.value.add(tx.gas.multiply(tx.gasPrice));
        if (balance(tx.from).compareTo(cost) < 0) {
            throw new IllegalArgumentException("insufficient funds: " + tx.from + " has " + hex(balance(tx.from))
                    + ", needs " + hex(cost));
        }
        mBalances.put(tx.from, balance(tx.from).subtract(tx.value).subtract(gasUsed.multiply(tx.gasPrice)));
        mBalances.put(tx.to, balance(tx.to).add(tx.value));
        mNonces.put(tx.from, expected.add(BigInteger.ONE));

        mHeight++;
        mTimestamp = Math.max(mTimestamp + 1, System.currentTimeMillis() / 1000);
        mBlockHash = HashUtil.sha3(RLP.encodeList(RLP.encodeElement(mBlockHash), RLP.encodeLong(mHeight),
                RLP.encodeLong(mTimestamp), RLP.encodeElement(Hex.decode(tx.hash.substring(2)))));
        // numbers as strings: AionTransaction reads them with getString
        JSONObject json = new JSONObject()
                .put("hash", tx.hash)
                .put("from", tx.from)
                .put("to", tx.to)
                .put("value", hex(tx.value))
                .put("gas", hex(tx.gas))
                .put("gasPrice", hex(tx.gasPrice))
                .put("nonce", hex(tx.nonce))
                .put("input", "0x" + Hex.toHexString(tx.data))
                .put("blockNumber", Long.toString(mHeight))
                .put("timestamp", Long.toString(mTimestamp))
                .put("blockHash", "0x" + Hex.toHexString(mBlockHash))
                .put("transactionIndex", "0x0")
                .put("gasUsed", hex(gasUsed))
                .put("cumulativeGasUsed", hex(gasUsed))
                .put("logs", new JSONArray());
        mTransactions.add(json);
        return json;
    }

    /** After a block: the block to everyone, the transaction and the new balances to its parties' subscribers. */
    private void announce(JSONObject tx) {
        JSONObject block = new JSONObject().put("msg", "block").put("height", mHeight).put("timestamp", mTimestamp);
        for (Client client : mClients) {
            if (!client.subscriptions.isEmpty()) {
                client.send(block.toString());
            }
        }
        JSONObject pushed = new JSONObject(tx.toString()).put("msg", "transaction");
        for (String address : new String[]{tx.getString("from"), tx.getString("to")}) {
            push(address, pushed);
            push(address, state(address).put("msg", "balance"));
        }
    }

    private void push(String address, JSONObject message) {
        for (Client client : mClients) {
            if (client.subscriptions.contains(address)) {
                client.send(message.toString());
            }
        }
    }

    @Override
    protected synchronized void answer(Client client, String text) {
        JSONObject reply = new JSONObject();
        JSONObject mined = null;
        try {
            JSONObject request = new JSONObject(text);
            reply.put("id", request.opt("id"));
            String msg = request.optString("msg");
            switch (msg) {
                case "subscribe":
                    String address = request.getString("address").toLowerCase();
                    client.subscriptions.add(address);
                    reply.put("result", state(address));
                    break;
                case "history":
                    reply.put("result", history(request.getString("address").toLowerCase(),
                            request.optLong("height", 0)));
                    break;
                case "broadcast_tx":
                    mined = applyTransaction(Hex.decode(request.getString("raw_tx")));
                    reply.put("result", mined.getString("hash"));
                    break;
                case "contract_event":
                    reply.put("result", contractEvent(request));
                    break;
                default:
                    throw new IllegalArgumentException("unsupported request " + msg);
            }
        } catch (RuntimeException e) {
            reply.put("error", String.valueOf(e.getMessage()));
        }
        client.send(reply.toString());
        if (mined != null) {
            announce(mined);
        }
    }
}
