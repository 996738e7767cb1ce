/*
 * Extra field with tag 0xDE that holds an opaque byte payload and converts it to and from hex JSON
 * and the binary extra format. Both directions encode the payload length as one byte, so at most
 * 255 bytes can be read back.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxExtraMinergate extends TxExtraField {

    public static final int TAG = 0xDE; // 222

    byte[] data;

    /**
     * Leaves data null; serialize and toJson need data set before use.
     */
    protected TxExtraMinergate() {
    }

    public TxExtraMinergate(byte[] data) {
        this.data = Utils.copy(data);
    }

    @Override
    public Json toJson() {
        Json jo = Json.object();
        jo.set("type", "TxExtraMinergate");
        jo.set("data", Utils.toHex(data));

        return jo;
    }

    public static TxExtraMinergate fromJson(Json jo) {
        assert(jo.at("type").asString().equals("TxExtraMinergate"));
        return new TxExtraMinergate(Utils.toByteArray(jo.at("data").asString()));

    }


    @Override
    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeUInt8(bos, TAG);
        Utils.serializeUInt8(bos, data.length);
        Utils.serializeBytes(bos, data);
    }

    public static TxExtraMinergate deserialize(ByteBuffer bb) throws Error.SerializationError {
        int type = Utils.deserializeUInt8(bb);
        if (type != TAG)
            throw new Error.SerializationError("TxExtraMinergate expected tag " + TAG + " got " + type);
        // One unsigned byte, so len ranges from 0 to 255.
        int len = Utils.deserializeUInt8(bb);
        try {
            byte[] data = Utils.deserializeBytes2(bb, len);
            return new TxExtraMinergate(data);
        } catch (BufferUnderflowException ex) {
            // Underflow becomes a SerializationError, which deserialize_extra catches before
            // falling back to TxExtraUnknown.
            throw new Error.SerializationError("TxExtraMinergate underflow");
        }
    }

}
