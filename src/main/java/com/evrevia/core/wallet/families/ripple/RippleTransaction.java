/*
 * Models one Ripple ledger transaction, either parsed from a server JSON reply or built locally
 * for sending. JSON replies go through parseRawTransaction, which finds the transaction object
 * under one of three wrapper keys, reads confirmation and ledger height, then the common fields
 * and, for payments, the recipient and amount. The raw JSON is what gets persisted, and loading
 * re-runs the same parse. Locally built transactions start unsigned and unconfirmed, and sign must
 * run before getRawTx returns bytes or a locally built instance has a hash. getValue decides the
 * amount's direction relative to the owning wallet, and isSend and getAddress build on it.
 */
package com.evrevia.core.wallet.families.ripple;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.ripple.RippleTxBuilder;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.ed25519.Ed25519Utils;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionConfidence;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RippleTransaction extends AbstractTransaction<RippleWallet> {

    private static final Logger mLog = LoggerFactory.getLogger(RippleTransaction.class);
    /**
     * Document key for the unparsed server JSON; no other field is persisted, since reading back
     * re-parses everything from it.
     */
    private static final String KEY_DB_RAW_TRANSACTION = "rawTx";
    /**
     * Account sequence, set only by the building constructors and serialized into the payment when
     * signing.
     */
    private BigInteger mSequence;

    private JSONObject mTransaction;
    private Value mAmount;
    private Value mFee;
    private RippleAddress mSender;

    private RippleAddress mRecipient;
    private Sha256Hash mHash;
    private boolean mConfirmed;
    private BigInteger mDestinationTag;
    private String mInvoiceId;
    /**
     * Server reply kept as received so saveToNitrite can store it verbatim.
     */
    private JSONObject mRawTransaction;
    private String mSignature;
    /**
     * Serialized signed payment; null until sign completes.
     */
    private byte[] mSignedRawTx;

    // Ripple epoch (2000-01-01) in unix seconds
    private static final Long EPOCH = 946684800L;

    /**
     * Parses without an owning wallet, so getValue returns zero and isSend reports true for such
     * instances.
     */
    public RippleTransaction(CoinType coinType, JSONObject rawTransaction) throws JSONException, AddressMalformedException {
        mCoinType = coinType;
        mRawTransaction = rawTransaction;
        parseRawTransaction();
    }

    public RippleTransaction(RippleWallet account, CoinType coinType, JSONObject rawTransaction) throws JSONException, AddressMalformedException {
        mAccount = account;
        mCoinType = coinType;
        mRawTransaction = rawTransaction;
        parseRawTransaction();
    }

    /**
     * Uses the wallet's receive address as the sender, then attaches the wallet so getValue can
     * tell incoming from outgoing.
     */
    public RippleTransaction(RippleWallet from, RippleAddress to, Value amount, Value fee, BigInteger seq) {
        this(from.getReceiveAddress(), to, amount, fee, seq);
        mAccount = from;
    }

    /**
     * Height 0 and unconfirmed because the transaction exists only locally until the server
     * reports it; the hash stays null until sign.
     */
    public RippleTransaction(RippleAddress sender, RippleAddress recipient, Value amount, Value fee, BigInteger seq) {
        mAccount = null;
        mCoinType = sender.getCoinType();
        mSender = sender;
        mRecipient = recipient;
        mAmount = amount;
        mFee = fee;
        mSequence = seq;
        mConfirmed = false;
        mHeight = 0;
    }

    /**
     * Throws JSONException when no wrapper key exists or when TransactionType, Fee or Account is
     * missing; failures in the common fields are only logged.
     */
    private void parseRawTransaction() throws JSONException, AddressMalformedException {
        mTransaction = new JSONObject();
        if(mRawTransaction.has("transaction")){
            mTransaction = mRawTransaction.getJSONObject("transaction");
        } else if (mRawTransaction.has("tx")){
            mTransaction = mRawTransaction.getJSONObject("tx");
        } else if (mRawTransaction.has("tx_json")){
            mTransaction = mRawTransaction.getJSONObject("tx_json");
        } else {
            throw new JSONException("can't find tx json object " + mRawTransaction);
        }
        // An empty meta makes the payment parser fall back to the requested Amount.
        JSONObject meta = new JSONObject();
        if (mRawTransaction.has("meta")){
             meta = mRawTransaction.getJSONObject("meta");
        }

        if (mRawTransaction.has("validated")){
            mConfirmed = mRawTransaction.getBoolean("validated");
            if (mConfirmed){
                // The ledger index sits beside the wrapper for the "transaction" shape and inside
                // the transaction object for the "tx" and "tx_json" shapes.
                mHeight = mRawTransaction.has("transaction") ? mRawTransaction.getInt("ledger_index") : mTransaction.getInt("ledger_index");
            }
        }else{
            mHeight = 0;
            mConfirmed = false;
        }

        String txType = mTransaction.getString("TransactionType");
        if(mTransaction.has("TxnSignature"))
            mSignature = mTransaction.getString("TxnSignature").toLowerCase();
        // Fee is a decimal string parsed as a long before conversion by the coin type, so a
        // non-numeric fee throws NumberFormatException.
        mFee = mCoinType.value(Long.valueOf(mTransaction.getString("Fee")));
        mSender = new RippleAddress(mCoinType, mTransaction.getString("Account"));
        // Starts at zero so that non-payment types and non-native amounts keep a zero amount.
        mAmount = mCoinType.zeroCoin();
        try {
            // A failure here does not abort the parse: for example, a missing hash leaves the
            // timestamp set but the destination tag and invoice ID unread.
            parseJSONCommon();
        } catch (JSONException e) {
            mLog.info("error parsing common fields of transaction {}", mRawTransaction.toString(), e);
        }
        // Types other than Payment and TrustSet keep only the fields read above.
        switch (txType){
            case "Payment":
                parseJSONPaymentTransaction(meta);
                break;
            case "TrustSet":
                parseJSONTrustSet();
                break;
        }
    }

    private void parseJSONPaymentTransaction(JSONObject meta) throws JSONException, AddressMalformedException {
        mRecipient = new RippleAddress(mCoinType, mTransaction.getString("Destination"));
        // A delivered_amount in meta takes precedence over the requested Amount; when it is absent
        // or the literal "unavailable", Amount is used instead.
        if(meta.optString("delivered_amount", "unavailable").equalsIgnoreCase("unavailable")){
            Object amount = mTransaction.get("Amount");
            // An object amount leaves mAmount at the zero set earlier.
            if (amount instanceof JSONObject) {
                // some currency over the ripple network
            } else if (amount instanceof String){
                mAmount = mCoinType.value(Long.valueOf((String) amount));
            }

        }else{
            Object amount = meta.get("delivered_amount");
            if (amount instanceof JSONObject) {
                // some currency over the ripple network
            } else if (amount instanceof String){
                mAmount = mCoinType.value(Long.valueOf(meta.getString("delivered_amount")));
            }

        }
    }

    private void parseJSONTrustSet() {
    }

    private void parseJSONCommon() throws JSONException {
        if (mTransaction.has("date"))
            mTimestamp = EPOCH + mTransaction.getLong("date");
        else
            mTimestamp = 0;
        // Sha256Hash.wrap parses the hex string, so a hash that is not 64 hex characters throws
        // here.
        mHash = Sha256Hash.wrap(mTransaction.getString("hash").toLowerCase());
        if (mTransaction.has("DestinationTag"))
            mDestinationTag = new BigInteger(mTransaction.optString("DestinationTag"));
        if (mTransaction.has("InvoiceID"))
            mInvoiceId = mTransaction.getString("InvoiceID");

    }

    @Override
    public Sha256Hash getHash() {
        return mHash;
    }

    @Override
    public String getHashAsString() {
        return mHash.toString();
    }

    @Override
    public byte[] getHashBytes() {
        return mHash.getBytes();
    }

    @Override
    public TransactionConfidence.ConfidenceType getConfidenceType() {
        // Validated transactions report BUILDING; everything else, including locally built ones,
        // reports PENDING.
        return mConfirmed ? TransactionConfidence.ConfidenceType.BUILDING : TransactionConfidence.ConfidenceType.PENDING;
    }

    /**
     * Incoming payments give the full positive amount, and outgoing ones the negated amount minus
     * the fee: sending 1000 with a fee of 12 gives -1012. The recipient check comes first, so a
     * payment to the wallet's own address counts as incoming. Zero is returned without a wallet or
     * when neither side belongs to it.
     */
    @Override
    public Value getValue() {
        Value val = mCoinType.zeroCoin();
        if(mAccount != null) {
            if (mRecipient != null && mAccount.isAddressMine(mRecipient)) {
                val = mAmount;
                return val;
            } else if (mAccount.isAddressMine(mSender)) {
                if (mAmount != null)
                    val = mAmount.negate();
                if (mFee != null)
                    val = val.subtract(mFee);
                return val;
            }
        }

        return val;
    }

    @Nullable
    @Override
    public Value getFee() {
        return mFee;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        // Non-payment transactions have no recipient and list no outputs.
        if (mRecipient == null){
            return ImmutableList.of();
        }else
         return ImmutableList.of(new CryptoTransaction.CryptoOutput(mRecipient, mAmount));
    }

    @Override
    public AbstractAddress getAddress() {
        // Returns the counterparty: the recipient for sends and the sender otherwise.
        if(isSend())
            return mRecipient;
        else
            return mSender;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        return ImmutableList.of(new CryptoTransaction.CryptoOutput(getAddress(), mAmount));
    }

    @Override
    public boolean isSend() {
        // With a wallet, only a negative getValue counts as sent, so a zero-value transaction that
        // doesn't involve the wallet counts as received.
        if(mAccount != null)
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
        // Returns an empty array rather than null before signing.
        return (mSignedRawTx != null) ? mSignedRawTx : new byte[0];
    }

    @Override
    public List<LinkedHashMap<String, String>> getExtras() {
        // Each extra is its own single-entry map, with the invoice listed before the destination
        // tag.
        List<LinkedHashMap<String, String>> extras = new ArrayList<>();
        if(mInvoiceId != null)
            extras.add(new LinkedHashMap<String, String>(){{
                put("Invoice ID", getInvoiceID());
            }});
        if(mDestinationTag != null)
            extras.add(new LinkedHashMap<String, String>(){{
                put("Destination Tag", getDestinationTag().toString());
            }});
        return extras;
    }
    /**
     * Signs the transaction data and stores the signed raw transaction and its hash
     */
    public void sign(ECKey key) throws IOException {

        // The invoice ID is held as hex; when it is null or empty the field is omitted.
        byte[] invoiceID =  (mInvoiceId != null && !mInvoiceId.equals("")) ? Hex.decode(mInvoiceId) : null;
        // Unsigned serialization, used only to compute the signing hash; the second call below
        // passes the signature and different flags to produce the broadcast bytes.
        byte[] txData =  RippleTxBuilder.getSimplePaymentTx(
                mAmount.getBigInt(), mFee.getBigInt(), mSender.getValue(), mRecipient.getValue(),
                mSequence, key.getPubKey(), mDestinationTag, invoiceID, false, null, true);

        byte[] hash = Ed25519Utils.getHashBytes(Curve.ED25519, txData);
        // Only the first 32 bytes of the digest are signed, which fits the fixed length
        // Sha256Hash.wrap requires.
        hash = Arrays.copyOfRange(hash, 0, 32);
        // DER-encoded ECDSA signature; its hex form is also kept for getSignature.
        byte[] signature = key.sign(Sha256Hash.wrap(hash)).encodeToDER();
        mSignature = Hex.toHexString(signature);
        mSignedRawTx = RippleTxBuilder.getSimplePaymentTx(
                mAmount.getBigInt(), mFee.getBigInt(), mSender.getValue(), mRecipient.getValue(),
                mSequence, key.getPubKey(), mDestinationTag, invoiceID, true, signature, false);
        // Transaction ID is the hash of the prefix plus the signed bytes, with the hex cut to 64
        // characters (32 bytes).
        mHash = Sha256Hash.wrap(Hex.toHexString(Ed25519Utils.getHashBytes(Curve.ED25519, RippleTxBuilder.TX_HASH_PREFIX, mSignedRawTx)).substring(0, 64));
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public BigInteger getDestinationTag() {
        return mDestinationTag;
    }

    public void setDestinationTag(BigInteger destinationTag) {
        this.mDestinationTag = destinationTag;
    }

    public String getInvoiceID() {
        return mInvoiceId;
    }

    public void setInvoiceID(String invoiceID) {
        this.mInvoiceId = invoiceID;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * Replaces the parsed fields with those from a new server reply.
     */
    public void setTxJson(JSONObject rawTransaction) throws JSONException, AddressMalformedException {
        mRawTransaction = rawTransaction;
        parseRawTransaction();
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper coinMapper, Document document) {
        // Only the raw server JSON is written; all other state is rebuilt from it on read.
        document.put(KEY_DB_RAW_TRANSACTION, mRawTransaction.toString());
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper coinMapper, Document document) {
        try {
            // Any failure is logged and swallowed, which can leave the transaction partly filled
            // instead of throwing.
            mRawTransaction = new JSONObject(document.get(KEY_DB_RAW_TRANSACTION, String.class));
            parseRawTransaction();
        }catch(Exception e) {
            mLog.info("error reading ripple transaction from db");
            e.printStackTrace();
        }
    }
}
