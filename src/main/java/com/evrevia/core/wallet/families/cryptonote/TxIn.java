/*
 * Base type for transaction inputs, whose deserialize picks the concrete input type from the
 * leading tag. The base toJson and serialize only throw, so each subtype overrides them.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxIn {
    public Json toJson() {
        throw new UnsupportedOperationException("unsupported txin_v");
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        throw new UnsupportedOperationException("can't serialize this");
    }

    public static TxIn deserialize(ByteBuffer bb) throws Error.SerializationError, Error.VarIntException {
        // Peeks at the tag and rewinds, since each subtype's deserialize reads its own tag again
        // and checks it.
        int pos = bb.position();
        int tx_in_type = Utils.deserializeUInt8(bb);
        bb.position(pos);
        if (tx_in_type == TxInToKey.TAG) {
            return TxInToKey.deserialize(bb);
        } else if (tx_in_type == TxInGen.TAG) {
            return TxInGen.deserialize(bb);
        } else {
            throw new Error.SerializationError("unknown txin type: " + tx_in_type);
        }
    }
}
