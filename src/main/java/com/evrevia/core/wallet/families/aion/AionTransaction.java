/*
 * Models one Aion transaction built in one of three ways: decoded from raw RLP bytes, created
 * locally for sending, or parsed from server JSON (readFromNitrite repeats that parse on stored
 * JSON). For a send, sign stamps the time, signs the Blake2b-256 hash of the unsigned RLP
 * encoding, stores public key plus signature in a 96-byte field, and rehashes the signed encoding;
 * getRawTransaction yields those signed bytes for broadcast. Value, direction and fee are computed
 * against the owning wallet in mAccount. Persistence writes only txJson, and reading rebuilds the
 * fields from that JSON plus the document's "_hash".
 */
package com.evrevia.core.wallet.families.aion;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.aion.BlakeUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.evrevia.core.coins.eth.util.RLP;
import com.evrevia.core.coins.eth.util.RLPList;
import com.evrevia.core.crypto.ed25519.Ed25519Signature;
import com.evrevia.core.crypto.ed25519.KeyEd25519;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AionTransaction extends AbstractTransaction<AionFamilyWallet> {

    /**
     * Document key under which the JSON string of the transaction is stored.
     */
    private static final String KEY_DB_RAW_TRANSACTION = "json";
    private static final Logger log = LoggerFactory.getLogger(AionTransaction.class);

    /**
     * Positions of the fields in the RLP list; getEncoded writes them in this same order, with the
     * signature last.
     */
    public static final int RLP_TX_NONCE = 0;
    public static final int RLP_TX_TO = 1;
    public static final int RLP_TX_VALUE = 2;
    public static final int RLP_TX_DATA = 3;
    public static final int RLP_TX_TIMESTAMP = 4;
    public static final int RLP_TX_NRG = 5;
    public static final int RLP_TX_NRGPRICE = 6;
    public static final int RLP_TX_TYPE = 7;
    public static final int RLP_TX_SIG = 8;

    // Json object from db
    private JSONObject txJson;
    /**
     * Receipt logs; kept as an empty array when none were given, so hasLogs never sees null on the
     * JSON-based paths.
     */
    private JSONArray logs;

    Value value;
    private Value gasPrice;
    BigInteger nonce;
    private BigInteger gasUsed;
    private BigInteger gasLimit;
    private BigInteger transactionIndex;
    private BigInteger cumulativeGasUsed;
    AionAddress to;
    AionAddress from;
    /**
     * Hex transaction hash with no "0x" prefix.
     */
    private String hash;
    @Nullable private String input;
    private String blockHash;
    /**
     * Null until signed; when signed locally, the 32-byte public key followed by the 64-byte
     * signature.
     */
    private byte[] signature;
    /**
     * Transaction type encoded as one RLP byte; 1 for locally built transactions, replaced by the
     * decoded value when parsing raw bytes.
     */
    private byte txtype = 1;

    /**
     * Deserialize a transaction
     * @param rawtx
     * @throws AddressMalformedException
     */
    public AionTransaction(CoinType coin, byte[] rawtx) throws AddressMalformedException {
        mAccount = null; // TODO: use account et all?
        mCoinType = coin;

        // decode2 returns an outer list whose first element is the transaction's own field list.
        RLPList decodedTxList = RLP.decode2(rawtx);
        RLPList tx = (RLPList) decodedTxList.get(0);

        // The nonce bytes are read as an unsigned big-endian number.
        nonce = new BigInteger(1, tx.get(RLP_TX_NONCE).getRLPData());
        value = coin.value(tx.get(RLP_TX_VALUE).getRLPData());
        input = ByteUtil.toHexString(tx.get(RLP_TX_DATA).getRLPData());

        // A null recipient payload leaves to null, which getEncoded writes back as an empty
        // element.
        if (tx.get(RLP_TX_TO).getRLPData() == null) {
            to = null;
        } else {
            to = (AionAddress) coin.newAddress(Hex.toHexString(tx.get(RLP_TX_TO).getRLPData()));
        }

        // The encoded timestamp is divided by 1000, the inverse of the multiplication in
        // getEncoded, e.g. 1500000000000000 becomes 1500000000000.
        mTimestamp = ByteUtil.byteArrayToLong(tx.get(RLP_TX_TIMESTAMP).getRLPData()) / 1000;
        gasLimit = ByteUtil.bytesToBigInteger(tx.get(RLP_TX_NRG).getRLPData());
        gasPrice = coin.value(ByteUtil.bytesToBigInteger(tx.get(RLP_TX_NRGPRICE).getRLPData()));
        txtype = new BigInteger(1, tx.get(RLP_TX_TYPE).getRLPData()).byteValue();
        signature = tx.get(RLP_TX_SIG).getRLPData();

        // The signature field starts with the 32-byte public key of the sender
        if (signature != null) {
            // The sender address is rebuilt by hashing the public key held in the first 32
            // signature bytes.
            from = new AionAddress(coin, KeyEd25519.fromPublicOnly(coin.curve, Arrays.copyOfRange(signature, 0, 32)));
        }

        // The hash covers the exact raw bytes as received, signature included.
        hash = Hex.toHexString(BlakeUtil.blake256(rawtx));
    }

    public AionTransaction(AionFamilyWallet account, AionAddress from,
                           AionAddress to, Value amount, BigInteger nonce,
                           Value gasPrice, BigInteger gasLimit, @Nullable byte[] data) {
        // Sender and recipient must share a coin type, otherwise this throws; the recipient must
        // be non-null here.
        Preconditions.checkState(to.getCoinType().equals(from.getCoinType()));
        mAccount = account;
        this.to = to;
        this.from = from;

        // If it is a sub token, show the transaction in the parent coin.
        CoinType t = from.getCoinType();
        // For a sub-token, the transaction is recorded under the parent coin type.
        if (t.isSubType()) {
            mCoinType= t.getParentType();
        } else {
            mCoinType = t;
        }

        this.gasLimit = gasLimit;
        this.value = amount;
        this.nonce = nonce;
        this.gasPrice = gasPrice;
        this.input = data != null ? Hex.toHexString(data) : "";

        try {
            // Numbers are stored as hex without "0x"; the parsers strip an optional "0x", so both
            // forms read back the same.
            txJson = new JSONObject()
                    .put("to", this.to != null ? this.to.toString() : null)
                    .put("from", this.from.toString())
                    .put("gas", this.gasLimit.toString(16))
                    .put("gasPrice", this.gasPrice.getBigInt().toString(16))
                    .put("nonce", nonce.toString(16))
                    .put("input", data != null ? Hex.toHexString(data) : "")
                    .put("value", value.getBigInt().toString(16));
        } catch (JSONException e) {
            // If building the JSON fails, an empty object is kept so saveToNitrite still has
            // something to write.
            txJson = new JSONObject();
        }
        this.logs = new JSONArray();
    }

    public AionTransaction(AionFamilyWallet account, CoinType coinType, JSONObject tx) throws JSONException {
        this.mAccount = account;
        this.mCoinType = coinType;
        this.txJson = tx;

        // TODO: Create a Document object for Nitrite if we don't change this
        // put values on all other fields

        if (tx.has("timestamp")) {
            // A "timestamp" key marks a mined transaction, so the block fields are read only then;
            // blockNumber is parsed as decimal, transactionIndex as hex.
            blockHash = tx.optString("blockHash", "").replace("0x", "");
            mTimestamp = Long.valueOf(tx.getString("timestamp"));
            mHeight = new BigInteger(tx.getString("blockNumber")).longValue();
            transactionIndex = new BigInteger(tx.getString("transactionIndex").replace("0x", ""), 16);
        }
        try {
            to = (AionAddress) coinType.newAddress(tx.getString("to"));
            from = (AionAddress) coinType.newAddress(tx.getString("from"));
        } catch (AddressMalformedException e) {
            // Address errors are rethrown as JSONException, so callers handle a single failure
            // type for bad input.
            throw new JSONException(e.getMessage());
        }
        hash = tx.getString("hash").replace("0x", "");
        input = tx.getString("input").replace("0x", "");
        gasLimit = new BigInteger(tx.getString("gas").replace("0x", ""), 16);
        nonce = new BigInteger(tx.getString("nonce").replace("0x", ""), 16);
        value = coinType.value(new BigInteger(tx.getString("value").replace("0x", ""), 16));
        gasPrice = coinType.value(new BigInteger(tx.getString("gasPrice").replace("0x", ""), 16));
        // gasUsed is optional; when it is present, getFee uses it instead of the gas limit.
        if (tx.has("cumulativeGasUsed")) {
            cumulativeGasUsed = new BigInteger(tx.getString("cumulativeGasUsed").replace("0x", ""), 16);
        }
        if (tx.has("gasUsed")) {
            gasUsed = new BigInteger(tx.getString("gasUsed").replace("0x", ""), 16);
        }

        if (tx.has("logs")) {
            logs = tx.getJSONArray("logs");
        } else {
            logs = new JSONArray();
        }
    }

    public BigInteger getNonce() {
        return nonce;
    }


    @Override
    public Sha256Hash getHash() {
        return Sha256Hash.wrap(hash);
    }

    @Override
    public String getHashAsString() {
        return hash;
    }

    @Override
    public byte[] getHashBytes() {
        return Hex.decode(hash);
    }

    public boolean hasLogs() {
        return logs.length() > 0;
    }

    /**
     * Returns a one-element array holding the raw logs flagged as not parsed; if building it
     * fails, the array comes back empty.
     */
    public JSONArray getLogs(WalletAccount apocket) {
        AionFamilyWallet pocket = (AionFamilyWallet) apocket;
        JSONArray logsArray = new JSONArray();
        try {
            return logsArray.put(new JSONObject()
                    .put("parsed", false)
                    .put("logs", logs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logsArray;
    }


    /**
     * The value of this transaction.
     *
     * For a received transaction, this should be a positive value.  For a sent
     * transaction, this should be a negative value including the fee.
     *
     * @return value
     */
    @Override
    public Value getValue() {
        // With no owner account the value is zero. An incoming transaction, self-transfers
        // included, returns the full amount; an outgoing one returns minus the amount minus the
        // fee, e.g. value 100, gas price 2, gas used 21 gives -142.
        if (mAccount != null) {
            if (mAccount.isAddressMine(to)) {
                return value;
            } else if (mAccount.isAddressMine(from)) {
                Value fee = getFee();
                Value val = value.negate();
                return  fee != null ? val.subtract(fee) : val;
            }
        }
        return mCoinType.zeroCoin();
    }

    String getValueHex() {
        return "0x" + value.getBigInt().toString(16);
    }

    /**
     * The fee for this transaction.
     *
     * @return
     */
    @Nullable
    @Override
    public Value getFee() {
        // The actual fee is gas price times gas used once that is known; before that it is the
        // ceiling of gas price times gas limit, e.g. 10 × 21000 = 210000.
        if (gasUsed != null) {
            return gasPrice.multiply(gasUsed);
        }
        return gasPrice.multiply(gasLimit);
    }

    /**
     * Get the sender of this transaction, as a single element list.
     *
     * @return
     */
    public List<AbstractAddress> getReceivedFrom() {
        return ImmutableList.<AbstractAddress>of(from);
    }

    /**
     * The receiving addresses and values of this transaction.
     * @return
     */
    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        return ImmutableList.<CryptoTransaction.CryptoOutput>of(new CryptoTransaction.CryptoOutput(to, value));
    }

    /**
     * The address relevant for this transaction.  For received
     * transactions this should be the from address.
     * For sent transactions this should be the to address, excluding change addresses.
     */
    @Override
    public AbstractAddress getAddress() {
        // The direction from isSend decides which side of the transfer is reported.
        if (isSend()) return to;
        else return from;
    }


    /**
     * @return the address relevant for this transaction together with the transferred value
     */
    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        return ImmutableList.<CryptoTransaction.CryptoOutput>of(new CryptoTransaction.CryptoOutput(getAddress(), value));
    }

    /**
     * Test if the transaction represents a send
     */
    @Override
    public boolean isSend() {
        if (mAccount != null) {
            // A negative value means a send. Without an owner account every transaction counts as
            // a send, and a self-transfer counts as a receive because its value is positive.
            return getValue().signum() < 0;
        }
        return true;
    }


    /**
     * True if the transaction is sent to its own sender address
     * @return
     */
    @Override
    public boolean isInternal() {
        return from.equals(to);
    }

    /**
     * Get raw transaction
     * @return
     */
    @Override
    public byte[] getRawTx() {
        return getRawTransaction();
    }

    @Nullable
    public String getData() {
        return input;
    }

    public byte[] getRawTransaction() {
        // Returns null while unsigned, since getEncoded refuses to encode a missing signature.
        return getEncoded(true);
    }

    public BigInteger getGasLimit() {
        return gasLimit;
    }

    public Value getGasPrice() {
        return gasPrice;
    }

    public byte[] getEncoded(boolean withSignature) {
        // Encode the transaction
        byte[] nonce = RLP.encodeElement(ByteUtil.bigIntegerToBytes(this.nonce));

        byte[] to;
        if (this.to == null) {
            // A missing recipient is encoded as an empty RLP element.
            to = RLP.encodeElement(null);
        } else {
            to = RLP.encodeElement(Hex.decode(this.to.toString().replace("0x", "")));
        }
        byte[] value = RLP.encodeElement(ByteUtil.bigIntegerToBytes(this.value.getBigInt()));
        byte[] data = RLP.encodeElement(ByteUtil.fromHexString(input));
        // The timestamp is scaled by 1000 here and divided by 1000 when decoding.
        byte[] timeStamp = RLP.encodeElement(ByteUtil.longToBytes(mTimestamp * 1000));
        byte[] nrg = RLP.encodeLong(gasLimit.longValue());
        byte[] nrgPrice = RLP.encodeLong(gasPrice.getBigInt().longValue());
        byte[] type = RLP.encodeByte(txtype);

        // The signed form has nine elements; the unsigned eight-element form is what getRawHash
        // hashes for signing.
        if (withSignature) {
            if (signature == null) {
                log.error("Encoded transaction has no signature!");
                // Callers get null rather than an encoding without its signature element.
                return null;
            }
            byte [] sigs = RLP.encodeElement(signature);
            return RLP.encodeList(nonce, to, value, data, timeStamp, nrg, nrgPrice, type, sigs);
        } else {
            return RLP.encodeList(nonce, to, value, data, timeStamp, nrg, nrgPrice, type);
        }
    }

    public void sign(KeyEd25519 key, @Nullable KeyParameter aesKey) {
        // The timestamp is set before hashing so that the signed bytes include it; signing again
        // changes both the signature and the hash.
        mTimestamp = Utils.currentTimeMillis();
        Ed25519Signature sig = key.sign(getRawHash(), aesKey);

        // Signature field: 32-byte public key followed by the 64-byte signature
        byte[] buf = new byte[96];
        System.arraycopy(key.getPubKey(), 0, buf, 0, 32);
        System.arraycopy(sig.getBytes(), 0, buf, 32, 64);
        signature = buf.clone();

        // The hash is recomputed over the signed encoding, the same bytes the raw-bytes
        // constructor hashes.
        hash = Hex.toHexString(BlakeUtil.blake256(getEncoded(true)));
    }

    public byte[] getRawHash() {
        byte[] plainMsg = getEncoded(false);
        return BlakeUtil.blake256(plainMsg);
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte getTxType() {
        return txtype;
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        // Only the JSON is saved; the signature and the transaction type are not written here.
        document.put(KEY_DB_RAW_TRANSACTION, txJson.toString());
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        // The hash comes from the document's "_hash" field, not from the stored JSON.
        hash = document.get("_hash", String.class);

        try {
            this.txJson = new JSONObject(document.get(KEY_DB_RAW_TRANSACTION, String.class));

            if (txJson.has("timestamp")) {
                blockHash = txJson.optString("blockHash", "").replace("0x", "");
                mTimestamp = Long.valueOf(txJson.getString("timestamp"));
                mHeight = new BigInteger(txJson.getString("blockNumber")).longValue();
                transactionIndex = new BigInteger(txJson.getString("transactionIndex").replace("0x", ""), 16);
            }
            try {
                // An unparseable address is ignored and reading continues with the other fields.
                to = (AionAddress) mCoinType.newAddress(txJson.getString("to"));
                from = (AionAddress) mCoinType.newAddress(txJson.getString("from"));
            } catch (AddressMalformedException e) {
                // TODO: maybe we need to add the address to db anyway
            }
            input = (txJson.getString("input")).replace("0x", "");
            gasLimit = new BigInteger(txJson.getString("gas").replace("0x", ""), 16);
            nonce = new BigInteger(txJson.getString("nonce").replace("0x", ""), 16);
            value = mCoinType.value(new BigInteger(txJson.getString("value").replace("0x", ""), 16));
            gasPrice = mCoinType.value(new BigInteger(txJson.getString("gasPrice").replace("0x", ""), 16));
            if (txJson.has("cumulativeGasUsed")) {
                cumulativeGasUsed = new BigInteger(txJson.getString("cumulativeGasUsed").replace("0x", ""), 16);
            }
            if (txJson.has("gasUsed")) {
                gasUsed = new BigInteger(txJson.getString("gasUsed").replace("0x", ""), 16);
            }

            if (txJson.has("logs")) {
                logs = txJson.getJSONArray("logs");
            } else {
                logs = new JSONArray();
            }

        } catch (UnsupportedCoinTypeException e) {
            // Parse errors are only logged; fields read before the failure keep their new values.
            log.info("error reading eth transaction from db", e);
        } catch (JSONException e) {
            log.info("error reading eth transaction from db", e);
        }
    }

}
