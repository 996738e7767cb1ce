/*
 * Base for output targets that hands decoding to TxOutToKey, the only subtype it recognises,
 * either by JSON type string or by binary tag 2. Its own toJson and serialize only throw and are
 * overridden.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxOutTargetV {
    public Json toJson() {
        throw new UnsupportedOperationException("unsupported TxOutTargetV");
    }

    public static TxOutTargetV fromJson(Json jo) {
        if (jo.at("type").asString().equals("TxOutToKey")) {
            return TxOutToKey.fromJson(jo);
        } else {
            throw new UnsupportedOperationException("unsupported TxOutTargetV: " + jo.at("type").asString());
        }
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        throw new UnsupportedOperationException("unsupported serialization for TxOutTargetV");
    }

    public static TxOutTargetV deserialize(ByteBuffer bb) throws Error.SerializationError {
        // Reads the tag and restores the position, so TxOutToKey.deserialize sees the same byte
        // and checks it.
        int pos = bb.position();
        int type = Utils.deserializeUInt8(bb);
        bb.position(pos);

        if (type == TxOutToKey.TAG) {
            return TxOutToKey.deserialize(bb);
        }

        throw new Error.SerializationError("unknown TxOutTargetV type: " + type);
    }
}
