/*
 * Extra field with tag 0x04 that carries a list of additional transaction public keys, converted
 * to and from JSON and the binary extra format. serialize writes the tag, a varint count and each
 * key. deserialize reads the tag and then reads the count as a single byte.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mjson.Json;

public class TxExtraAdditionalPubKeys extends TxExtraField {

    public static final int TAG = 0x04;

    /**
     * Null until fromJson or deserialize fills it; toJson and serialize iterate it directly.
     */
    List<PublicKey> pub_keys;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraAdditionalPubKeys");
        Json ja = Json.array();
        for (PublicKey pubk: pub_keys) {
            ja.add(pubk.toJson());
        }
        jo.set("pub_keys", ja);
        return jo;
    }

    public static TxExtraAdditionalPubKeys fromJson(Json jo) {
        // The type check runs only when Java assertions are enabled; otherwise any object with a
        // pub_keys array is accepted.
        assert(jo.at("type").asString().equals("TxExtraAdditionalPubKeys"));
        TxExtraAdditionalPubKeys res = new TxExtraAdditionalPubKeys();
        List<Json> t = jo.at("pub_keys").asJsonList();
        res.pub_keys = new ArrayList<>(t.size());
        for (Json j: t) {
            res.pub_keys.add(PublicKey.fromJson(j));
        }
        return res;

    }


    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        Utils.serializeVarInt(bos, pub_keys.size());
        for (PublicKey pubk : pub_keys) {
            pubk.serialize(bos);
        }

    }

    public static TxExtraAdditionalPubKeys deserialize(ByteBuffer bb) throws Error.SerializationError {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG)
            throw new Error.SerializationError("TxExtraAdditionalPubKeys expected tag " + TAG + " got " + type);
        TxExtraAdditionalPubKeys res = new TxExtraAdditionalPubKeys();
        // The count is one unsigned byte, so at most 255 keys are read, each PublicKey consuming
        // its bytes from bb.
        int size = Utils.deserializeUInt8(bb);
        res.pub_keys = new ArrayList<>(size);
        for (int i=0; i<size; i++) {
            res.pub_keys.add(new PublicKey(bb));
        }

        return res;
    }
}
