/*
 * Models a run of zero padding in a transaction's extra field. The tag byte 0 counts as the first
 * padding byte, so size is the total byte count including the tag, and only size is carried in
 * JSON.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxExtraPadding extends TxExtraField {
    public static final int TAG = 0;
    public static final int TX_EXTRA_PADDING_MAX_COUNT = 255;
    int size;

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraPadding");
        jo.set("size", size);
        return jo;
    }

    public static TxExtraPadding fromJson(Json jo) {
        assert jo.at("type").asString().equals("TxExtraPadding");
        TxExtraPadding res = new TxExtraPadding();
        res.size = jo.at("size").asInteger();
        return res;
    }

    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException, Error.SerializationError {
        // A size of 0 or 1 writes just the tag byte, and a size of 3 writes the tag plus two
        // zeros.
        if (size > TX_EXTRA_PADDING_MAX_COUNT) {
            throw new Error.SerializationError("Extra padding size too long: ");
        }
        // the tag byte counts as the first padding byte
        Utils.serializeUInt8(bos, TAG);
        if (size > 0) {
            for (int i = 0; i < size-1; i++) {
                Utils.serializeUInt8(bos, 0);
            }
        }
    }

    public static TxExtraPadding deserialize(ByteBuffer bb) throws Error.SerializationError, Error.VarIntException {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG) {
            throw new Error.SerializationError("TxExtraPadding expected tag " + TAG + " got " + type);
        }
        // Consumes every remaining byte, and each must be zero, so padding can only end the
        // buffer. The tag plus at most 254 zeros passes; a 255th zero pushes size to 256 and
        // throws.
        int size = 1;
        while (size <= TX_EXTRA_PADDING_MAX_COUNT && bb.hasRemaining()) {
            byte[] pad_byte = Utils.deserializeBytes2(bb, 1);
            if (pad_byte[0] != 0) {
                throw new Error.SerializationError(String.format("TxExtraPadding byte not zero at pos %d", size));
            }
            size += 1;
        }
        if (size > TX_EXTRA_PADDING_MAX_COUNT) {
            throw new Error.SerializationError(String.format("TxExtraPadding size=%d, should be <= %d", size, TX_EXTRA_PADDING_MAX_COUNT));
        }
        TxExtraPadding res = new TxExtraPadding();
        res.size = size;
        res.note = false;
        return res;
    }
}
