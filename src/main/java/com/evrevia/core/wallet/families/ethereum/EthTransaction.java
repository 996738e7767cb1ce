package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.Transaction;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.evrevia.core.coins.eth.util.RLP;
import com.evrevia.core.coins.eth.util.RLPList;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.google.common.collect.ImmutableList;

import java.math.BigInteger;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.dizitart.no2.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Ethereum transaction of an account: either built here for sending (around a {@link Transaction}) or
 * received from the server as JSON (hash, from, to, value, gas, gasPrice, nonce, input and, once mined,
 * blockNumber, timestamp in seconds, blockHash, transactionIndex, gasUsed, logs). Numbers are "0x" hex
 * or decimal. The JSON is what the account database keeps.
 */
public class EthTransaction extends AbstractTransaction<EthFamilyWallet> {
    /**
     * Logs parse failures when reading from the database. Such a record is left with whatever
     * fields it already had.
     */
    private static final Logger log = LoggerFactory.getLogger(EthTransaction.class);
    private static final String KEY_DB_JSON = "json";

    /**
     * The JSON exactly as parsed, and the only thing saved. sign updates its hash, so the stored
     * record carries the signed hash.
     */
    JSONObject txJson;
    JSONArray logs;
    Value value;
    private Value gasPrice;
    private BigInteger nonce;
    private BigInteger gasLimit;
    @Nullable private BigInteger gasUsed;
    @Nullable EthAddress to;
    EthAddress from;
    /**
     * Lower-case hex without "0x". A signed transaction's hash replaces it in sign.
     */
    private String hash;
    String input;
    /** Only for a transaction built here: the one that is signed and broadcast. */
    @Nullable private transient Transaction mTx;

    /** For the database mapper. */
    public EthTransaction() {
    }

    /**
     * mCoinType is set before parse because parse resolves both addresses through it.
     */
    public EthTransaction(EthFamilyWallet account, CoinType coinType, JSONObject tx) throws JSONException {
        mAccount = account;
        mCoinType = coinType;
        parse(tx);
    }

    /** A transaction to send from the account; its fields are read back from the RLP encoding. */
    public EthTransaction(EthFamilyWallet account, Transaction tx) {
        mAccount = account;
        CoinType type = account.getCoinType();
        mCoinType = type;
        mTx = tx;
        // The decoded list holds nonce, gasPrice, gas, to, value and data in that order, so the
        // indexes below follow it.
        RLPList fields = (RLPList) RLP.decode2(tx.getEncoded()).get(0);
        JSONObject json = new JSONObject()
                .put("from", account.getReceiveAddress().toString())
                .put("nonce", hex(fields.get(0).getRLPData()))
                .put("gasPrice", hex(fields.get(1).getRLPData()))
                .put("gas", hex(fields.get(2).getRLPData()))
                .put("value", hex(fields.get(4).getRLPData()))
                .put("input", "0x" + ByteUtil.toHexString(fields.get(5).getRLPData()))
                .put("hash", "0x" + ByteUtil.toHexString(tx.getHash()));
        byte[] receiver = fields.get(3).getRLPData();
        // A receiver field with no data is kept as JSON null, and parse then leaves to null.
        json.put("to", receiver == null ? JSONObject.NULL : "0x" + ByteUtil.toHexString(receiver));
        // The transaction is not yet mined, so it is stamped with the current time in seconds.
        // parse keeps this because blockNumber is absent.
        mTimestamp = System.currentTimeMillis() / 1000;
        parse(json);
    }

    /**
     * BigInteger drops leading zeros: bytes {0x01, 0x00} give "0x100".
     */
    private static String hex(byte[] number) {
        return "0x" + ByteUtil.bytesToBigInteger(number).toString(16);
    }

    /** "0x" hex or decimal, as a JSON string or number. */
    private static BigInteger number(Object json) {
        String text = json.toString();
        // "0x1a" and "26" both give 26. A JSON number is read through its decimal text.
        return text.startsWith("0x") ? new BigInteger(text.substring(2), 16) : new BigInteger(text);
    }

    private void parse(JSONObject tx) throws JSONException {
        txJson = tx;
        // A pending transaction from the server has a null blockNumber. Its timestamp and height
        // are only taken once it is mined.
        if (tx.has("timestamp") && !tx.isNull("blockNumber")) {
            mTimestamp = number(tx.get("timestamp")).longValue();
            mHeight = number(tx.get("blockNumber")).longValue();
        }
        try {
            from = (EthAddress) mCoinType.newAddress(tx.getString("from"));
            to = tx.isNull("to") ? null : (EthAddress) mCoinType.newAddress(tx.getString("to"));
        } catch (AddressMalformedException e) {
            // Rethrown as JSONException so callers handle one exception type for any bad record.
            throw new JSONException(e.getMessage());
        }
        hash = tx.getString("hash").replace("0x", "");
        input = tx.optString("input", "").replace("0x", "");
        nonce = number(tx.get("nonce"));
        gasLimit = number(tx.get("gas"));
        value = mCoinType.value(number(tx.get("value")));
        gasPrice = mCoinType.value(number(tx.get("gasPrice")));
        // While gasUsed is absent, getFee charges the full gas limit.
        gasUsed = tx.has("gasUsed") ? number(tx.get("gasUsed")) : null;
        logs = tx.has("logs") ? tx.getJSONArray("logs") : new JSONArray();
    }

    /** Signs with the 32-byte private key of the sender; the hash becomes the signed transaction's. */
    void sign(byte[] privKey) {
        // Needs mTx, which is only set for a transaction built here.
        mTx.sign(privKey);
        // Signing changes the transaction's hash, so the hash built before signing is replaced.
        hash = ByteUtil.toHexString(mTx.getHash());
        txJson.put("hash", "0x" + hash);
    }

    public BigInteger getNonce() {
        return nonce;
    }

    public BigInteger getGasLimit() {
        return gasLimit;
    }

    public Value getGasPrice() {
        return gasPrice;
    }

    /** The call data in hex, without 0x. */
    public String getData() {
        return input;
    }

    public EthAddress getFrom() {
        return from;
    }

    @Override
    public Sha256Hash getHash() {
        // Only the Sha256Hash type is used here, not SHA-256. wrap needs exactly 64 hex digits,
        // which a 32-byte hash gives.
        return Sha256Hash.wrap(hash);
    }

    @Override
    public String getHashAsString() {
        return hash;
    }

    @Override
    public byte[] getHashBytes() {
        return ByteUtil.fromHexString(hash);
    }

    /** Received: the value. Sent: minus the value and the fee. */
    @Override
    public Value getValue() {
        if (mAccount != null) {
            // The receiver is checked first, so a transfer to one's own address counts as
            // received: positive, with no fee.
            if (to != null && mAccount.isAddressMine(to)) {
                return value;
            } else if (mAccount.isAddressMine(from)) {
                // Example: value 1 ETH, gas price 20 gwei, 21000 gas used gives −1.00042 ETH.
                return value.negate().subtract(getFee());
            }
        }
        // Zero when there is no account or neither address is the account's.
        return mCoinType.zeroCoin();
    }

    /** Gas price times the gas used, or times the gas limit while it is not mined. */
    @Override
    public Value getFee() {
        // Example: 20 gwei × 21000 = 420000 gwei. A pending send with a 50000 gas limit shows
        // 1000000 gwei.
        return gasPrice.multiply(gasUsed != null ? gasUsed : gasLimit);
    }

    @Override
    public List<CryptoOutput> getSentTo() {
        return ImmutableList.of(new CryptoOutput(to, value));
    }

    /** The other party: the receiver of a sent transaction, the sender of a received one. */
    @Override
    public AbstractAddress getAddress() {
        // A self transfer is not a send, so it shows from.
        return isSend() ? to : from;
    }

    @Override
    public List<CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(new CryptoOutput(getAddress(), value));
    }

    @Override
    public boolean isSend() {
        // Without an account every transaction counts as a send.
        return mAccount == null || getValue().signum() < 0;
    }

    @Override
    public boolean isInternal() {
        // False whenever to is null.
        return from.equals(to);
    }

    /** The signed encoding of a transaction built here, null for one that came from the server. */
    @Override
    @Nullable
    public byte[] getRawTx() {
        // mTx is transient and not saved, so after a reload this is null.
        return mTx != null ? mTx.getEncoded() : null;
    }

    @Override
    protected void saveToNitrite(WalletAccountNitriteMapper mapper, Document doc) {
        // Only the JSON is stored. Every field is derived again from it on read.
        doc.put(KEY_DB_JSON, txJson.toString());
    }

    @Override
    protected void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        try {
            parse(new JSONObject(document.get(KEY_DB_JSON, String.class)));
        } catch (JSONException e) {
            log.info("error reading eth transaction from db", e);
        }
    }
}
