/*
 * Reads and writes the public-key entry of a transaction's extra field: tag byte 1 followed by the
 * key, which deserialize takes as exactly 32 bytes.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxExtraPubKey extends TxExtraField {
    public static final int TAG = 1;
    PublicKey pub_key;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraPubKey");
        // The key is written as the nested JSON that PublicKey produces and is read back by
        // PublicKey.fromJson.
        jo.set("pub_key", pub_key.toJson());
        return jo;
    }

    public static TxExtraPubKey fromJson(Json jo) {
        assert jo.at("type").asString().equals("TxExtraPubKey");
        TxExtraPubKey res = new TxExtraPubKey();
        res.pub_key = PublicKey.fromJson(jo.at("pub_key"));
        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        pub_key.serialize(bos);
    }

    public static TxExtraPubKey deserialize(ByteBuffer bb) throws Error.SerializationError {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG) {
            throw new Error.SerializationError("TxExtraPubKey expected tag " + TAG + " got " + type);
        }
        TxExtraPubKey res = new TxExtraPubKey();
        // A buffer with fewer than 32 bytes left throws from the copy rather than raising a
        // SerializationError.
        res.pub_key = new PublicKey(Utils.deserializeBytes2(bb, 32));
        return res;
    }

    public PublicKey getPublicKey() {
        return pub_key;
    }
}
