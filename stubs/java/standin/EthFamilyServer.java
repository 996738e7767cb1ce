/*
 * Stand-in for the Ethereum and Aion websocket servers the wallet talks to (the protocol is in EthServerClient's
 * class comment): one chain in memory that keeps the balance, nonce and transactions of each address. Every
 * broadcast raw transaction is decoded and verified before it is applied: Ethereum by RLP, the EIP-155 hash of
 * the chain's id and the sender recovered from the secp256k1 signature (bitcoinj); Aion by RLP and the ed25519
 * signature over Blake2b-256 of the unsigned encoding, the sender being the address of the embedded public key.
 * Then the nonce and the funds are checked, the transaction is mined into a new block at once and the block,
 * the transaction and the new balances are pushed to the clients that subscribed to the addresses.
 * On an Ethereum chain it runs ERC-20 token contracts deployed at an address (deployToken, fundToken): their
 * balances and allowances, transfer and approve in mined transactions (Transfer and Approval logs in the receipt,
 * a failed receipt when the call reverts), and eth_call / eth_estimateGas of their functions.
 * A DApp's JSON-RPC calls come through geth_proxy and are answered from the same state.
 * The websocket side is WebSocketStandIn.
 */
package standin;

import com.evrevia.core.coins.aion.BlakeUtil;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.evrevia.core.coins.eth.util.RLP;
import com.evrevia.core.coins.eth.util.RLPElement;
import com.evrevia.core.coins.eth.util.RLPList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class EthFamilyServer extends WebSocketStandIn {
    private static final long TX_GAS = 21000;
    /** What running a token function costs on top of the intrinsic gas. */
    private static final long TOKEN_CALL_GAS = 30000;
    private static final String NAME = selector("name()");
    private static final String SYMBOL = selector("symbol()");
    private static final String DECIMALS = selector("decimals()");
    private static final String TOTAL_SUPPLY = selector("totalSupply()");
    private static final String BALANCE_OF = selector("balanceOf(address)");
    private static final String ALLOWANCE = selector("allowance(address,address)");
    private static final String TRANSFER = selector("transfer(address,uint256)");
    private static final String APPROVE = selector("approve(address,uint256)");
    private static final String TRANSFER_EVENT = "0x" + Hex.toHexString(HashUtil.sha3(
            "Transfer(address,address,uint256)".getBytes(StandardCharsets.US_ASCII)));
    private static final String APPROVAL_EVENT = "0x" + Hex.toHexString(HashUtil.sha3(
            "Approval(address,address,uint256)".getBytes(StandardCharsets.US_ASCII)));

    /** EIP-155 chain id; null for Aion. */
    private final Long mChainId;
    private final BigInteger mGasPrice;

    private final Map<String, BigInteger> mBalances = new HashMap<>();
    /** Transactions each address has sent: its next nonce. */
    private final Map<String, BigInteger> mNonces = new HashMap<>();
    private final List<JSONObject> mTransactions = new ArrayList<>();
    /** The ERC-20 contracts by address. */
    private final Map<String, Token> mTokens = new HashMap<>();
    private long mHeight = 0;
    private long mTimestamp = System.currentTimeMillis() / 1000;
    private byte[] mBlockHash = new byte[32];

    private EthFamilyServer(Long chainId, BigInteger gasPrice, int port) throws IOException {
        super(port, "standin-eth");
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
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            System.out.println(server.command(line.trim().split("\\s+")));
        }
        server.mAcceptor.join();
    }

    /**
     * A console command: fund ADDRESS AMOUNT (wei or the Aion unit), fund ADDRESS UNITS CONTRACT (a token), or
     * deploy CONTRACT DECIMALS SYMBOL NAME...; its answer.
     */
    public String command(String... words) {
        try {
            if (words[0].equals("fund") && words.length == 3) {
                fund(words[1], new BigInteger(words[2]));
                return "ok";
            } else if (words[0].equals("fund") && words.length == 4) {
                fundToken(words[3], words[1], new BigInteger(words[2]));
                return "ok";
            } else if (words[0].equals("deploy") && words.length > 4) {
                deployToken(words[1], String.join(" ", Arrays.copyOfRange(words, 4, words.length)), words[3],
                        Integer.parseInt(words[2]));
                return "ok";
            }
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
        return "commands: fund ADDRESS AMOUNT [CONTRACT] | deploy CONTRACT DECIMALS SYMBOL NAME";
    }

    /** Credits the address (as a genesis allocation would) and tells its subscribers. */
    public synchronized void fund(String address, BigInteger amount) {
        String account = address.toLowerCase();
        mBalances.merge(account, amount, BigInteger::add);
        push(account, state(account).put("msg", "balance"));
    }

    public synchronized BigInteger getBalance(String address) {
        return balance(address.toLowerCase());
    }

    /** Verifies and mines a signed raw transaction as broadcast_tx does; its hash. @throws IllegalArgumentException */
    public synchronized String broadcast(byte[] raw) {
        JSONObject mined = applyTransaction(raw);
        announce(mined);
        return mined.getString("hash");
    }

    /** Puts an ERC-20 token contract at the address (Ethereum chains only), with no supply yet. */
    public synchronized void deployToken(String contract, String name, String symbol, int decimals) {
        if (mChainId == null) {
            throw new IllegalStateException("tokens run on Ethereum chains");
        }
        mTokens.put(contract.toLowerCase(), new Token(name, symbol, decimals));
    }

    /** Credits the address with token units (as the token's initial allocation would); no transaction. */
    public synchronized void fundToken(String contract, String address, BigInteger units) {
        Token token = mTokens.get(contract.toLowerCase());
        if (token == null) {
            throw new IllegalArgumentException("no token at " + contract);
        }
        token.balances.merge(address.toLowerCase(), units, BigInteger::add);
        token.totalSupply = token.totalSupply.add(units);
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

    /** Sender, receiver and the addresses in the indexed topics of the logs (a token's payer and payee). */
    private static Set<String> parties(JSONObject tx) {
        Set<String> parties = new LinkedHashSet<>(Arrays.asList(tx.getString("from"), tx.getString("to")));
        JSONArray logs = tx.getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            JSONArray topics = logs.getJSONObject(i).getJSONArray("topics");
            for (int t = 1; t < topics.length(); t++) {
                parties.add("0x" + topics.getString(t).substring(26));
            }
        }
        return parties;
    }

    private JSONArray history(String address, long fromHeight) {
        JSONArray txs = new JSONArray();
        for (JSONObject tx : mTransactions) {
            if (parties(tx).contains(address) && Long.parseLong(tx.getString("blockNumber")) >= fromHeight) {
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

    /** eth_gasPrice; eth_estimateGas and eth_call of {from, to, value, data}, which change nothing. */
    private Object contractEvent(JSONObject request) {
        String type = request.optString("type");
        if ("eth_gasPrice".equals(type)) {
            return hex(mGasPrice);
        }
        if (!"eth_estimateGas".equals(type) && !"eth_call".equals(type)) {
            throw new IllegalArgumentException("unsupported contract_event " + type);
        }
        JSONObject call = request.getJSONObject(type);
        BigInteger value = new BigInteger(call.optString("value", "0x0").replace("0x", ""), 16);
        String from = call.optString("from", "0x" + "0".repeat(40)).toLowerCase();
        String to = call.optString("to", request.optString("address")).toLowerCase();
        byte[] data = ByteUtil.fromHexString(call.optString("data", ""));
        if (type.equals("eth_estimateGas") && balance(from).compareTo(value) < 0) {
            throw new IllegalArgumentException("insufficient funds for transfer: " + from + " has "
                    + hex(balance(from)));
        }
        byte[] returned = mTokens.containsKey(to) ? runToken(to, from, value, data, null) : new byte[0];
        if (type.equals("eth_call")) {
            return "0x" + Hex.toHexString(returned);
        }
        // A node runs the call and measures the gas it takes. This stub returns the intrinsic gas
        // plus a fixed 30000 for any token function, and the intrinsic gas alone for any other
        // receiver.
        return hex(intrinsicGas(data).add(BigInteger.valueOf(mTokens.containsKey(to) ? TOKEN_CALL_GAS : 0)));
    }

    /**
     * A DApp's JSON-RPC call (geth_proxy), answered from the chain: block number, balance, transaction count, gas
     * price, eth_call, eth_estimateGas and a transaction by hash; anything else is a JSON-RPC error.
     */
    private JSONObject gethProxy(JSONObject call) {
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"));
        JSONArray params = call.optJSONArray("params") == null ? new JSONArray() : call.getJSONArray("params");
        String method = call.optString("method");
        try {
            switch (method) {
                case "eth_blockNumber":
                    return response.put("result", hex(BigInteger.valueOf(mHeight)));
                case "eth_getBalance":
                    // The block parameter (params[1]) is ignored. The answer is always the current
                    // state, where a node answers for the block it is given.
                    return response.put("result", hex(balance(params.getString(0).toLowerCase())));
                case "eth_getTransactionCount":
                    // As with the balance, the block tag is ignored, "pending" included. No
                    // transaction is ever pending here, so the count is the account's next nonce.
                    return response.put("result", hex(mNonces.getOrDefault(params.getString(0).toLowerCase(),
                            BigInteger.ZERO)));
                case "eth_gasPrice":
                case "eth_call":
                case "eth_estimateGas":
                    return response.put("result", contractEvent(new JSONObject().put("type", method)
                            .put(method, params.optJSONObject(0) == null ? new JSONObject() : params.getJSONObject(0))));
                // The object is the one stored when the transaction was mined. blockNumber and
                // timestamp are decimal strings, where JSON-RPC gives hex quantities, and the
                // receipt's fields (status, gasUsed, logs) are mixed in. Nodes leave those fields
                // to eth_getTransactionReceipt.
                case "eth_getTransactionByHash":
                    return response.put("result", mTransactions.stream()
                            .filter(tx -> tx.getString("hash").equalsIgnoreCase(params.getString(0)))
                            .findFirst().map(Object.class::cast).orElse(JSONObject.NULL));
                default:
                    return response.put("error", new JSONObject().put("code", -32601)
                            .put("message", "the method " + method + " does not exist"));
            }
        } catch (RuntimeException e) {
            return response.put("error", new JSONObject().put("code", -32000)
                    .put("message", String.valueOf(e.getMessage())));
        }
    }

    /** A call the contract refuses: the error of eth_call and eth_estimateGas, a failed receipt once mined. */
    private static final class Revert extends IllegalArgumentException {
        Revert(String reason) {
            super("execution reverted: " + reason);
        }
    }

    /** An ERC-20 token contract: balances and allowances (by owner + spender). */
    private static final class Token {
        final String name;
        final String symbol;
        final int decimals;
        final Map<String, BigInteger> balances = new HashMap<>();
        final Map<String, BigInteger> allowances = new HashMap<>();
        BigInteger totalSupply = BigInteger.ZERO;

        Token(String name, String symbol, int decimals) {
            this.name = name;
            this.symbol = symbol;
            this.decimals = decimals;
        }

        BigInteger balance(String address) {
            return balances.getOrDefault(address, BigInteger.ZERO);
        }
    }

    private static String selector(String signature) {
        return Hex.toHexString(HashUtil.sha3(signature.getBytes(StandardCharsets.US_ASCII)), 0, 4);
    }

    private static byte[] word(BigInteger number) {
        return BigIntegers.asUnsignedByteArray(32, number);
    }

    /** The i-th 32-byte argument of the call data. */
    private static byte[] argument(byte[] data, int i) {
        int offset = 4 + 32 * i;
        if (data.length < offset + 32) {
            throw new Revert("call data too short");
        }
        return Arrays.copyOfRange(data, offset, offset + 32);
    }

    private static String addressArgument(byte[] data, int i) {
        byte[] word = argument(data, i);
        if (new BigInteger(1, Arrays.copyOf(word, 12)).signum() != 0) {
            throw new Revert("not an address");
        }
        return "0x" + Hex.toHexString(word, 12, 20);
    }

    /** An ABI-encoded string return value: offset, length, the UTF-8 bytes padded to words. */
    private static byte[] abiString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(bytes, (bytes.length + 31) / 32 * 32);
        return org.bouncycastle.util.Arrays.concatenate(word(BigInteger.valueOf(32)),
                word(BigInteger.valueOf(bytes.length)), padded);
    }

    /** A log of an event whose two addresses are indexed and whose amount is the data. */
    private static JSONObject log(String contract, String event, String first, String second, BigInteger amount) {
        return new JSONObject()
                .put("address", contract)
                .put("topics", new JSONArray().put(event)
                        .put("0x" + "0".repeat(24) + first.substring(2))
                        .put("0x" + "0".repeat(24) + second.substring(2)))
                .put("data", "0x" + Hex.toHexString(word(amount)));
    }

    /**
     * Runs the token's function that the call data selects and returns what it returns. With logs, its state
     * changes and its events go to logs; without, nothing changes (eth_call, eth_estimateGas).
     */
    private byte[] runToken(String contract, String from, BigInteger value, byte[] data, JSONArray logs) {
        Token token = mTokens.get(contract);
        if (value.signum() != 0) {
            throw new Revert("the token takes no ether");
        }
        String function = data.length < 4 ? "" : Hex.toHexString(data, 0, 4);
        if (function.equals(NAME)) {
            return abiString(token.name);
        } else if (function.equals(SYMBOL)) {
            return abiString(token.symbol);
        } else if (function.equals(DECIMALS)) {
            return word(BigInteger.valueOf(token.decimals));
        } else if (function.equals(TOTAL_SUPPLY)) {
            return word(token.totalSupply);
        } else if (function.equals(BALANCE_OF)) {
            return word(token.balance(addressArgument(data, 0)));
        } else if (function.equals(ALLOWANCE)) {
            return word(token.allowances.getOrDefault(addressArgument(data, 0) + addressArgument(data, 1),
                    BigInteger.ZERO));
        } else if (function.equals(TRANSFER)) {
            String to = addressArgument(data, 0);
            BigInteger amount = new BigInteger(1, argument(data, 1));
            if (token.balance(from).compareTo(amount) < 0) {
                throw new Revert("transfer amount exceeds balance");
            }
            if (logs != null) {
                token.balances.put(from, token.balance(from).subtract(amount));
                token.balances.put(to, token.balance(to).add(amount));
                logs.put(log(contract, TRANSFER_EVENT, from, to, amount));
            }
            return word(BigInteger.ONE);
        } else if (function.equals(APPROVE)) {
            String spender = addressArgument(data, 0);
            BigInteger amount = new BigInteger(1, argument(data, 1));
            if (logs != null) {
                token.allowances.put(from + spender, amount);
                logs.put(log(contract, APPROVAL_EVENT, from, spender, amount));
            }
            return word(BigInteger.ONE);
        }
        // ERC-20 also defines transferFrom, but it is not run here. Like any unknown selector, it
        // reverts.
        throw new Revert("no function " + function);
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
                // On Ethereum an empty receiver means a contract creation. Here it is refused, so
                // contracts exist only through deployToken.
                throw new IllegalArgumentException("no receiver: this chain deploys no contracts");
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
        // Only the nine-field legacy form is accepted. Ethereum also takes typed transactions
        // (EIP-2718), whose encoding starts with a type byte; such a transaction fails here
        // instead of being mined.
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
        // Geth keeps a transaction whose nonce is ahead of the account's in its queue until the
        // gap is filled. This stub refuses it. Every accepted transaction is mined at once, alone
        // in a new block.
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
        // a token call that runs out of gas or reverts is mined as failed: no value, no logs, the gas is paid
        JSONArray logs = new JSONArray();
        boolean success = true;
        if (mTokens.containsKey(tx.to)) {
            gasUsed = gasUsed.add(BigInteger.valueOf(TOKEN_CALL_GAS));
            try {
                if (tx.gas.compareTo(gasUsed) < 0) {
                    gasUsed = tx.gas;
                    throw new Revert("out of gas");
                }
                runToken(tx.to, tx.from, tx.value, tx.data, logs);
            } catch (Revert e) {
                success = false;
            }
        }
        BigInteger moved = success ? tx.value : BigInteger.ZERO;
        mBalances.put(tx.from, balance(tx.from).subtract(moved).subtract(gasUsed.multiply(tx.gasPrice)));
        mBalances.put(tx.to, balance(tx.to).add(moved));
        mNonces.put(tx.from, expected.add(BigInteger.ONE));

        mHeight++;
        mTimestamp = Math.max(mTimestamp + 1, System.currentTimeMillis() / 1000);
        // The block hash only chains the previous hash, the height, the timestamp and the
        // transaction hash. It is not the keccak of a block header as on Ethereum.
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
                .put("status", success ? "0x1" : "0x0")
                .put("logs", logs);
        mTransactions.add(json);
        return json;
    }

    /** After a block: the block to everyone, the transaction and the new balances to its parties' subscribers. */
    private void announce(JSONObject tx) {
        JSONObject block = new JSONObject().put("msg", "block").put("height", mHeight).put("timestamp", mTimestamp);
        for (Client client : mClients) {
            if (!client.addresses.isEmpty()) {
                client.send(block.toString());
            }
        }
        JSONObject pushed = new JSONObject(tx.toString()).put("msg", "transaction");
        for (String address : parties(tx)) {
            push(address, pushed);
            push(address, state(address).put("msg", "balance"));
        }
        JSONArray logs = tx.getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            JSONObject event = new JSONObject(logs.getJSONObject(i).toString()).put("msg", "contract_event")
                    .put("transactionHash", tx.getString("hash")).put("blockNumber", tx.getString("blockNumber"));
            for (Client client : mClients) {
                if (client.contracts.contains(event.getString("address"))) {
                    client.send(event.toString());
                }
            }
        }
    }

    private void push(String address, JSONObject message) {
        push(address, message.toString());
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
                    client.addresses.add(address);
                    reply.put("result", state(address));
                    break;
                case "subscribe_contract":
                    client.contracts.add(request.getString("address").toLowerCase());
                    reply.put("result", true);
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
                case "geth_proxy":
                    reply.put("result", gethProxy(request.getJSONObject("request")));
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
