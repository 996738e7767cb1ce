package com.evrevia.core.coins.nem;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.wallet.keys.AccountEd25519FamilyKey;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A NEM (NIS1) transaction: the common part (type, version = network byte &lt;&lt; 24 | version, time stamp in seconds
 * since the NEM epoch, signer's public key, fee, deadline) and the body of its type. It is signed with the
 * Keccak-512 Ed25519 variant over its bytes without the signature; its hash is the Keccak-256 of those bytes.
 */
public abstract class Transaction {
    /** Seconds a transaction may wait before it expires. */
    protected static final int DEADLINE_SECONDS = 60 * 60;

    protected final int mType;
    protected final int mVersion;
    protected final int mTimeStamp;
    protected final byte[] mSigner;
    /**
     * Not final: TransferTransaction.setMessage changes the fee after construction.
     */
    protected long mFee;
    protected final int mDeadline;
    @Nullable
    protected byte[] mSignature;

    protected Transaction(int type, int version, int timeStamp, byte[] signer, long fee, int deadline) {
        mType = type;
        mVersion = version;
        mTimeStamp = timeStamp;
        // Copied so later changes to the caller's array cannot alter the signed bytes.
        mSigner = signer.clone();
        mFee = fee;
        mDeadline = deadline;
    }

    /** The common fields of a NIS transaction in JSON. */
    protected Transaction(JSONObject tx) throws JSONException {
        this(tx.getInt("type"), tx.getInt("version"), tx.getInt("timeStamp"), Hex.decode(tx.getString("signer")),
                tx.getLong("fee"), tx.getInt("deadline"));
        // The signature is optional in the JSON; without it the transaction reads as unsigned.
        if (tx.has("signature")) {
            mSignature = Hex.decode(tx.getString("signature"));
        }
    }

    protected abstract void serializeBody(BinarySerializer serializer);

    protected abstract void bodyToJson(JSONObject tx) throws JSONException;

    public Integer getTxType() {
        return mType;
    }

    public Long getFee() {
        return mFee;
    }

    public byte[] getSigner() {
        return mSigner.clone();
    }

    @Nullable
    public byte[] getSignature() {
        return mSignature == null ? null : mSignature.clone();
    }

    /**
     * Fails on an unsigned transaction, so toBytes(true) and toJson(true) need sign() or a read
     * signature first.
     */
    private byte[] signed() {
        return Preconditions.checkNotNull(mSignature, "The transaction is not signed");
    }

    /** The transaction's bytes; with the signature (after the signer) if withSignature. */
    public byte[] toBytes(boolean withSignature) {
        BinarySerializer serializer = new BinarySerializer();
        serializer.writeInt(mType);
        serializer.writeInt(mVersion);
        serializer.writeInt(mTimeStamp);
        serializer.writeBytes(mSigner);
        if (withSignature) {
            // The signature sits between signer and fee; the order of these writes is the wire
            // format.
            serializer.writeBytes(signed());
        }
        serializer.writeLong(mFee);
        serializer.writeInt(mDeadline);
        serializeBody(serializer);
        byte[] bytes = serializer.getBytes();
        serializer.close();
        return bytes;
    }

    public String getHashAsString() {
        // The hash covers the bytes without the signature, so it is the same before and after
        // signing.
        return Hex.toHexString(HashUtil.sha3(toBytes(false)));
    }

    /** Signs with the account key, which must be the signer's. */
    public void sign(AccountEd25519FamilyKey keys) {
        // A signature by any other key would not verify against the signer field.
        Preconditions.checkArgument(Arrays.equals(keys.getPublicKey(), mSigner), "Not the signer's key");
        mSignature = keys.getAccountKey().sign(toBytes(false)).getBytes();
    }

    /** As NIS gives it: {"transaction": {...}, "meta": {"hash": {"data": hash}}}. */
    public JSONObject toJson(boolean withSignature) throws JSONException {
        JSONObject tx = new JSONObject()
                .put("type", mType)
                .put("version", mVersion)
                .put("timeStamp", mTimeStamp)
                .put("signer", Hex.toHexString(mSigner))
                .put("fee", mFee)
                .put("deadline", mDeadline);
        if (withSignature) {
            tx.put("signature", Hex.toHexString(signed()));
        }
        bodyToJson(tx);
        return new JSONObject()
                .put("transaction", tx)
                .put("meta", new JSONObject().put("hash", new JSONObject().put("data", getHashAsString())));
    }
}
