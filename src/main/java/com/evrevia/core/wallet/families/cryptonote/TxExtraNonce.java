/*
 * Holds the nonce entry of a transaction's extra field as one tag byte followed by a 32-byte or an
 * 8-byte payment id, and converts it to and from JSON and the binary form. The constructors and
 * replace build that tagged array from raw or already-tagged ids and validate it. deserialize
 * stores whatever bytes it reads without checking them, so isLong, isShort and get_payment_id
 * examine the stored bytes again.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxExtraNonce extends TxExtraField {
    public static final int TAG = 2;

    public static final int TAG_PAYMENT_ID = 0;
    public static final int TAG_ENCRYPTED_PAYMENT_ID = 1;

    public static final int NONCE_PAYMENT_ID_LEN = 33;
    public static final int NONCE_ENCRYPTED_PAYMENT_ID_LEN = 9;

    // [payment id tag:1][payment id]
    byte[] nonce;

    /**
     * deserialize uses this constructor and then assigns nonce directly.
     */
    protected TxExtraNonce() {}

    // pass (..., true) if payment_id includes the 1st byte tag
    public TxExtraNonce(byte[] payment_id, boolean has_tag) {
        // Without a tag, the length alone picks the form: 32 bytes become [0][id] in 33 bytes, 8
        // bytes become [1][id] in 9 bytes, and any other length throws.
        if (!has_tag) {
            if (payment_id.length == 32) {
                nonce = new byte[NONCE_PAYMENT_ID_LEN];
                nonce[0] = TAG_PAYMENT_ID;
                System.arraycopy(payment_id, 0, nonce, 1, 32);
            } else if (payment_id.length == 8) {
                nonce = new byte[NONCE_ENCRYPTED_PAYMENT_ID_LEN];
                nonce[0] = TAG_ENCRYPTED_PAYMENT_ID;
                System.arraycopy(payment_id, 0, nonce, 1, 8);
            } else {
                throw new UnsupportedOperationException("invalid payment id, len: " + payment_id.length);
            }
        } else {
            // With a tag, the length and the tag byte must agree, so a 33-byte array that starts
            // with 1 is rejected.
            if (payment_id.length == NONCE_PAYMENT_ID_LEN && payment_id[0] == TAG_PAYMENT_ID) {
                nonce = new byte[NONCE_PAYMENT_ID_LEN];
                System.arraycopy(payment_id, 0, nonce, 0, NONCE_PAYMENT_ID_LEN);
            } else if (payment_id.length == NONCE_ENCRYPTED_PAYMENT_ID_LEN && payment_id[0] == TAG_ENCRYPTED_PAYMENT_ID) {
                nonce = new byte[NONCE_ENCRYPTED_PAYMENT_ID_LEN];
                System.arraycopy(payment_id, 0, nonce, 0, NONCE_ENCRYPTED_PAYMENT_ID_LEN);
            } else {
                throw new UnsupportedOperationException("invalid payment id, len: " + payment_id.length + ", tag: " + (payment_id[0] & 0xFF));
            }
        }
    }

    /**
     * Always yields the short form, so an existing 32-byte id is replaced by [1][id].
     */
    public void replace(byte[] payment_id) {
        if (payment_id.length == 8) {
            nonce = new byte[NONCE_ENCRYPTED_PAYMENT_ID_LEN];
            nonce[0] = TAG_ENCRYPTED_PAYMENT_ID;
            System.arraycopy(payment_id, 0, nonce, 1, 8);
        } else {
            throw new UnsupportedOperationException(String.format("invalid payment id len: %d, must be %d", payment_id.length, 8 ));
        }
    }

    public boolean isLong() {
        return nonce.length == NONCE_PAYMENT_ID_LEN && nonce[0] == TAG_PAYMENT_ID;
    }

    public boolean isShort() {
        return nonce.length == NONCE_ENCRYPTED_PAYMENT_ID_LEN && nonce[0] == TAG_ENCRYPTED_PAYMENT_ID;
    }

    public byte[] get_payment_id() {
        byte[] payment_id;
        // Picks the copy size from the length alone, not the tag, and then skips the tag byte.
        if (nonce.length == NONCE_PAYMENT_ID_LEN) {
            payment_id = new byte[32];
        } else if (nonce.length == NONCE_ENCRYPTED_PAYMENT_ID_LEN) {
            payment_id = new byte[8];
        } else {
            throw new UnsupportedOperationException("invalid payment id nonce");
        }
        System.arraycopy(nonce, 1, payment_id, 0, payment_id.length);
        return payment_id;
    }

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraNonce");
        jo.set("nonce", Utils.toHex(nonce));
        return jo;
    }

    public static TxExtraNonce fromJson(Json jo) {
        assert jo.at("type").asString().equals("TxExtraNonce");
        // Passing true re-validates the decoded hex, so the assertion below holds whenever
        // construction succeeds; both asserts run only with assertions enabled.
        TxExtraNonce res = new TxExtraNonce(Utils.toByteArray(jo.at("nonce").asString()), true);
        assert (res.nonce.length == NONCE_PAYMENT_ID_LEN || res.nonce.length == NONCE_ENCRYPTED_PAYMENT_ID_LEN);
        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        // An 8-byte id serializes as 02 09 01 followed by the id, 11 bytes in total.
        Utils.serializeUInt8(bos, TAG);
        Utils.serializeUInt8(bos, nonce.length);
        Utils.serializeBytes(bos, nonce);
    }

    public static TxExtraNonce deserialize(ByteBuffer bb) throws Error.SerializationError {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG) {
            throw new Error.SerializationError("TxExtraNonce expected tag " + TAG + " got " + type);
        }
        int len = Utils.deserializeUInt8(bb);

        if (len < 0 || len > 255) {
            throw new Error.SerializationError("TxExtraNonce invalid length: " + len);
        }

        try {
            // Too few bytes left is reported as a SerializationError; the tag inside the nonce is
            // not checked here.
            byte[] nonce = Utils.deserializeBytes2(bb, len);
            TxExtraNonce res = new TxExtraNonce();
            res.nonce = nonce;
            return res;
        } catch (BufferUnderflowException ex) {
            throw new Error.SerializationError("TxExtraNonce underflow");
        }
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this entry.
     */
    public byte[] get() {
        return nonce;
    }
}
