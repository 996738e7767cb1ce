/*
 * Represents one cryptonote wallet transaction for the shared transaction interface. It can be
 * built three ways: from unsigned transaction JSON, which sums destination amounts and fees into a
 * negative value; from a raw serialized transaction with its hash, height and timestamp; or empty
 * and filled later through setters and readFromNitrite. When no value was computed, getValue asks
 * the owning account by hash, and isSend, getSentTo and getCryptoOutputs all derive from that
 * value. Index, height, payment ID, encrypted info and the hex-encoded raw transaction are saved
 * to a Nitrite document, while the fee is recomputed from the raw transaction rather than stored.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import mjson.Json;

import org.apache.commons.lang3.StringUtils;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionConfidence;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CnTransaction extends AbstractTransaction<CnAccount> {
    private static final Logger mLog = LoggerFactory.getLogger(CnTransaction.class);
    /**
     * Read by readFromNitrite only when the document has no "_hash" key; saveToNitrite writes
     * neither key.
     */
    private static final String KEY_DB_HASH_DEPRECATED = "hash";
    private static final String KEY_DB_RAW_TRANSACTION = "rawTx";
    private static final String KEY_DB_HEIGHT = "height";
    private static final String KEY_DB_IDX = "idx";
    private static final String KEY_DB_PAYMENT_ID = "paymentId";
    private static final String KEY_DB_ENCRYPTED_INFO = "encryptedInfo";
    private static final String KEY_DB_TX_KEYS = "txKeys";

    private Hash mHash;
    private String mPaymentId;
    private Value mFee;
    private int mIdx;

    /**
     * Null for transactions built from unsigned JSON until setTransaction or readFromNitrite
     * supplies one.
     */
    Transaction mRawTransaction;

    WalletTransactions.TxSecretKeys txKeys;

    @Nullable
    List<WalletTransactions.KeyImageWithIdx> kiwis;

    /**
     * Stays null unless the unsigned-JSON constructor computes it; getValue then falls back to the
     * account.
     */
    Value mValue;
    String mEncryptedInfo;
    List<CryptoTransaction.CryptoOutput> mOutputs;

    private Json mUnsignedTxs;

    public CnTransaction(CnAccount account, CoinType coinType) {
        mAccount = account;
        mCoinType = coinType;
    }

    /**
     * Combines every unsigned transaction in the list into a single entry: one output per
     * destination, one summed fee and a net negative value.
     */
    public CnTransaction(CnAccount account, CoinType coinType, Json unsignedTxData) throws AddressMalformedException {
        mAccount = account;
        mCoinType = coinType;
        mUnsignedTxs = unsignedTxData;

        mValue = coinType.value(0L);
        mFee = coinType.value(0L);
        mOutputs = new ArrayList<>();
        for (Json unsignedTx : mUnsignedTxs.asJsonList()) {
            for (Json dest : unsignedTx.at("construction_data").at("dests").asJsonList()) {
                Value v = coinType.value(dest.at("amount").asLong());
                mValue = mValue.add(v);
                // Both public keys come from the destination's "addr" object; a missing key makes
                // get() or the JSON lookup throw.
                CnAddress address = new CnAddress(
                        coinType,
                        dest.at("is_subaddress").asInteger() == 0,
                        null,
                        PublicKey.fromJson(dest.at("addr").at("m_spend_public_key")).get(),
                        PublicKey.fromJson(dest.at("addr").at("m_view_public_key")).get()
                );
                mOutputs.add(new CryptoTransaction.CryptoOutput(address, v));
            }
            mFee = mFee.add(coinType.value(unsignedTx.at("fee").asLong()));
            // A malformed extra field is logged and skipped, so the totals and outputs are still
            // built.
            try {
                List<TxExtraField> txExtraFields = TxExtraField.deserialize_extra(Hex.decode(unsignedTx.at("construction_data").at("extra").asString()));
                TxExtraNonce maybePaymentId = (TxExtraNonce) TxExtraField.findByType(txExtraFields, TxExtraNonce.class);
                if (maybePaymentId != null) {
                    // Each unsigned transaction that has a nonce overwrites the previous one, so
                    // the last payment ID found wins.
                    mPaymentId = Hex.toHexString(maybePaymentId.get_payment_id());
                }
            } catch (Error.VarIntException e) {
                mLog.error("problem parsing extra", e);
            }
        }
        // Example: destinations of 100 and 50 with fee 2 give mValue = -150 - 2 = -152.
        mValue = mValue.negate().subtract(mFee);
    }

    /**
     * Leaves mValue null, so the value comes from mAccount.getTxValue when asked.
     */
    public CnTransaction(CnAccount account, CoinType coinType, Hash hash, byte[] rawTx, int height, int idx, long timeStampMs) throws Error.VarIntException, Error.SerializationError {
        mAccount = account;
        mCoinType = coinType;

        mRawTransaction = Transaction.deserialize(rawTx);
        mHash = hash;
        mHeight = height;
        mIdx = idx;
        mFee = coinType.value(mRawTransaction.getFee());
        mTimestamp = timeStampMs;
    }

    public void setTransaction(Transaction rawTx, SecretKey txKey, List<SecretKey> additionalTxKeys) throws IOException, Error.SerializationError {
        mRawTransaction = rawTx;
        // The hash is recomputed from the new raw transaction, replacing any earlier one.
        mHash = rawTx.calcHash();
        mFee = mCoinType.value(mRawTransaction.getFee());
        txKeys = WalletTransactions.TxSecretKeys.fromKeys(txKey, additionalTxKeys);
    }

    public void setTxKeys(WalletTransactions.TxSecretKeys txKeys) {
        this.txKeys = txKeys;
    }

    public Transaction getTransaction() {
        return mRawTransaction;
    }

    public void setKeyImagesWithIdxs(List<WalletTransactions.KeyImageWithIdx> kiwis) {
        this.kiwis = kiwis;
    }

    /**
     * Both a null and an empty list return null; otherwise the caller gets an immutable copy, so
     * edits cannot reach the field.
     */
    public List<WalletTransactions.KeyImageWithIdx> getKeyImagesWithIdxs() {
        if (kiwis == null)
            return null;
        if (kiwis.size() == 0)
            return null;
        else
            return ImmutableList.copyOf(kiwis);
    }

    public WalletTransactions.TxSecretKeys getTxKeys() {
        return txKeys;
    }

    public void setEncryptedInfo(String encInfo) {
        this.mEncryptedInfo = encInfo;
    }

    public String getEncryptedInfo() {
        return mEncryptedInfo;
    }

    public void setPaymentId(String paymentId) {
        this.mPaymentId = paymentId;
    }

    public String getPaymentId() {
        return this.mPaymentId;
    }

    @Override
    public Sha256Hash getHash() {
        // Converts the cryptonote hash through its hex form into the bitcoinj hash type that the
        // interface expects.
        return Sha256Hash.wrap(mHash.toHex());
    }

    public Hash getCnHash() {
        return mHash;
    }

    @Override
    public String getHashAsString() {
        return mHash.toHex();
    }

    @Override
    public byte[] getHashBytes() {
        return mHash.get();
    }

    @Override
    public TransactionConfidence.Source getSource() {
        return TransactionConfidence.Source.NETWORK;
    }

    @Override
    public Value getValue() {
        if (mAccount != null) {
            // A value stored on this object takes precedence over the account's lookup by hash.
            return this.mValue == null ? mAccount.getTxValue(mHash) : mValue;
        }
        else {
            return mValue;
        }
    }

    @Override
    public @Nullable Value getFee() {
        return mFee;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        // Builds at most one output, and only when a payment ID is set; its address is made from
        // the payment ID.
        if (mPaymentId != null) {
            AbstractAddress address = new CnAddress(mCoinType, mPaymentId, true);
            // Adds the fee back to the value: a send of -152 with fee 2 reports -150.
            CryptoTransaction.CryptoOutput output = new CryptoTransaction.CryptoOutput(address, getValue().add(mFee));
            return new ArrayList<CryptoTransaction.CryptoOutput>() {{
                add(output);
            }};
        }

        return new ArrayList<>();
    }

    @Override
    public AbstractAddress getAddress() {
        return (mPaymentId != null) ? new CnAddress(mCoinType, mPaymentId, true) : null;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        // For sends the negative value is turned into the amount that went out: -152 negated is
        // 152, minus fee 2 gives 150.
        Value outputValue = getValue();
        if (isSend() && outputValue != null && mFee != null) {
            outputValue = outputValue.negate().subtract(mFee);
        }

        // The address is null when there is no payment ID.
        CryptoTransaction.CryptoOutput output = new CryptoTransaction.CryptoOutput(getAddress(), outputValue);

        return new ArrayList<CryptoTransaction.CryptoOutput>() {{
            add(output);
        }};
    }

    @Override
    public boolean isProcessed() {
        if (mAccount != null)
            return mAccount.isTransactionProcessed(this);
        else
            return true;
    }

    @Override
    public boolean isSend() {
        // Without an account every transaction counts as a send; otherwise a negative value marks
        // one.
        if (mAccount != null)
            return getValue().signum() < 0;
        else
            return true;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public byte[] getRawTx() {
        // Always empty; the serialized bytes are available through getRawTransaction.
        return new byte[0];
    }

    /**
     * Returns a list holding one ordered map: "Payment ID" first if present, then the account's
     * transaction keys as comma-separated hex.
     */
    @Override
    public List<LinkedHashMap<String, String>> getExtras() {
        ArrayList<LinkedHashMap<String, String>> extras = new ArrayList<>();
        LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        if (getPaymentId() != null) {
            extra.put("Payment ID", getPaymentId());
        }
        try {
            if (mAccount != null) {
                WalletTransactions.TxSecretKeys keys = mAccount.readCnTxSecretKeys(getCnHash());
                // Keys are listed only when the account returns a non-empty key set.
                if (keys != null && keys.txKeys != null && keys.size() > 0) {
                    List<String> keysInHex = new ArrayList<>();
                    for (SecretKey key : keys.txKeys) {
                        keysInHex.add(key.toHex());
                    }
                    extra.put("Transaction Keys", StringUtils.join(keysInHex, ", "));
                }
            }
        } catch (Exception e) {
            mLog.error("error reading transaction secret keys");
        }
        extras.add(extra);
        return extras;
    }

    /**
     * Returns null when no raw transaction has been set.
     */
    public byte[] getRawTransaction() throws IOException, Error.SerializationError {
        if (mRawTransaction != null) {
            return mRawTransaction.serialize();
        }
        return null;
    }

    public int getIdx() {
        return mIdx;
    }

    public void setIdx(int idx) {
        mIdx = idx;
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        document.put(KEY_DB_IDX, mIdx);
        document.put(KEY_DB_HEIGHT, mHeight);
        document.put(KEY_DB_PAYMENT_ID, mPaymentId);
        document.put(KEY_DB_ENCRYPTED_INFO, mEncryptedInfo);
        // If serialization fails, the trace is printed and the rawTx key is left out of the
        // document.
        try {
            document.put(KEY_DB_RAW_TRANSACTION, Hex.toHexString(mRawTransaction.serialize()));
        } catch (IOException | Error.SerializationError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        try {
            // A "_hash" entry is preferred; otherwise the hash comes from the "hash" key.
            if (document.containsKey("_hash")) {
                mHash = new Hash(document.get("_hash", String.class));
            }
            else {
                mHash = new Hash(document.get(KEY_DB_HASH_DEPRECATED, String.class));
            }
            mIdx = (Integer) document.get(KEY_DB_IDX);
            // Height may come back as a Long or an Integer; the failed Long cast falls through to
            // reading an Integer.
            try {
                mHeight = (Long) document.get(KEY_DB_HEIGHT);
            }
            catch (Exception e) {
                mHeight = ((Integer) document.get(KEY_DB_HEIGHT)).intValue();
            }
            mRawTransaction = Transaction.deserialize(Hex.decode(document.get(KEY_DB_RAW_TRANSACTION, String.class)));
            // Needs mCoinType to be set already, so the object must come from a constructor before
            // this is called.
            mFee = mCoinType.value(mRawTransaction.getFee());
            mPaymentId = document.get(KEY_DB_PAYMENT_ID, String.class);
            mEncryptedInfo = document.get(KEY_DB_ENCRYPTED_INFO, String.class);
            mTimestamp = (Long) document.get("_ts");
        } catch (Exception e) {
            mLog.error("error deserializing cntransaction", e);
        }
    }
}
