/*
 * Represents an output target made of one public key, encoded as tag 2 followed by the key.
 * deserialize reads exactly 32 key bytes, and JSON carries the key in PublicKey's nested form
 * under "key".
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxOutToKey extends TxOutTargetV {
    public static final int TAG = 2;
    public PublicKey key;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxOutToKey");
        jo.set("key", key.toJson());
        return jo;
    }

    public static TxOutToKey fromJson(Json jo) {
        assert (jo.at("type").asString().equals("TxOutToKey"));
        TxOutToKey res = new TxOutToKey();
        res.key = PublicKey.fromJson(jo.at("key"));
        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        // Only the tag is written here; the key's byte layout comes from PublicKey.serialize,
        // which must produce 32 bytes for deserialize to read it back.
        key.serialize(bos);
    }

    public static TxOutToKey deserialize(ByteBuffer bb) throws Error.SerializationError {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG) {
            throw new Error.SerializationError("TxOutToKey expected tag " + TAG + " but got " + type);
        }
        TxOutToKey res = new TxOutToKey();
        res.key = new PublicKey(Utils.deserializeBytes2(bb, 32));
        return res;
    }
}
