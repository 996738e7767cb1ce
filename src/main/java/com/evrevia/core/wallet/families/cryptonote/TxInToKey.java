/*
 * Encodes an input with tag 2 that holds an amount, a list of key offsets and a key image. The
 * layout is tag, varint amount, varint count, one varint per offset, then the raw image bytes.
 * deserialize reads the image as exactly 32 bytes while serialize writes whatever array is held,
 * so only a 32-byte image round-trips.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mjson.Json;

public class TxInToKey extends TxIn {
    public static final int TAG = 2;
    long amount;
    List<Long> key_offsets = new ArrayList<>();
    byte[] k_image;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxInToKey");
        jo.set("m_amount", amount);
        Json ja = Json.array();
        for (long k: key_offsets) {
            ja.add(k);
        }
        jo.set("key_offsets", ja);
        jo.set("k_image", Utils.toHex(k_image));
        return jo;
    }

    public static TxInToKey fromJson(Json jo) {
        assert jo.at("type").asString().equals("TxInToKey");
        TxInToKey res = new TxInToKey();
        // The amount is stored under the key "m_amount", matching toJson.
        res.amount = jo.at("m_amount").asLong();
        res.key_offsets = new ArrayList<>();
        for (Json t: jo.at("key_offsets").asJsonList()) {
            res.key_offsets.add(t.asLong());
        }

        res.k_image = Utils.toByteArray(jo.at("k_image").asString());

        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        Utils.serializeVarInt(bos, amount);
        Utils.serializeVarInt(bos, key_offsets.size());
        for (Long t : key_offsets) {
            Utils.serializeVarInt(bos, t);
        }
        bos.write(k_image);
    }

    public static TxInToKey deserialize(ByteBuffer bb) throws Error.SerializationError, Error.VarIntException {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG) {
            throw new Error.SerializationError("TxInToKey expected tag " + TAG + " but got " + type);
        }
        TxInToKey res = new TxInToKey();
        res.amount = Utils.deserializeVarInt(bb, 64);
        // The count is limited to 32 bits of varint. Because every offset takes at least one byte,
        // a count larger than the bytes remaining is rejected before the list is allocated.
        int key_offsets_count = (int) Utils.deserializeVarInt(bb, 32);
        if (key_offsets_count < 0 || key_offsets_count > bb.remaining()) {
            throw new Error.SerializationError("TxInToKey invalid key offsets count: " + key_offsets_count);
        }
        res.key_offsets = new ArrayList<>(key_offsets_count);
        for (int j = 0; j < key_offsets_count; j++) {
            Long t = Utils.deserializeVarInt(bb, 64);
            res.key_offsets.add(t);
        }
        // The 32-byte image follows the last offset with no length prefix.
        res.k_image = Utils.deserializeBytes2(bb, 32);
        return res;
    }

    public byte[] getKeyImage() {
        return k_image;
    }

    public long getAmount() {
        return amount;
    }
}
