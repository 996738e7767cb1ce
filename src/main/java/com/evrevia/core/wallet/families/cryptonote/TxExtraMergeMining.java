/*
 * Extra field with tag 0x03 holding a depth and a merkle root hash, converted to and from JSON and
 * the binary extra format. serialize writes the tag, then the varint length of a body holding a
 * varint depth and the hash. deserialize reads the tag and length and then takes the depth and
 * hash straight from bb.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxExtraMergeMining extends TxExtraField {

    public static final int TAG = 0x03;

    int depth;
    Hash merkle_root;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraMergeMining");
        jo.set("depth", depth);
        jo.set("merkle_root", merkle_root.toJson());
        return jo;
    }

    public static TxExtraMergeMining fromJson(Json jo) {
        assert(jo.at("type").asString().equals("TxExtraMergeMining"));
        TxExtraMergeMining res = new TxExtraMergeMining();
        res.depth = jo.at("depth").asInteger();
        res.merkle_root = Hash.fromJson(jo.at("merkle_root"));
        return res;

    }


    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
        // The body is built in its own buffer first so its byte length can be written before it.
        Utils.serializeVarInt(bos2, depth);
        merkle_root.serialize(bos2);
        byte[] t = bos2.toByteArray();
        Utils.serializeVarInt(bos, t.length);
        Utils.serializeBytes(bos, t);
    }

    public static TxExtraMergeMining deserialize(ByteBuffer bb) throws Error.SerializationError, Error.VarIntOverflowException {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG)
            throw new Error.SerializationError("TxExtraPubKey expected tag " + TAG + " got " + type);
        TxExtraMergeMining res = new TxExtraMergeMining();
        int size = (int) Utils.deserializeVarInt(bb, 32);
        res.depth = (int)Utils.deserializeVarInt(bb, 32);
        res.merkle_root = new Hash(bb);
        return res;
    }
}
