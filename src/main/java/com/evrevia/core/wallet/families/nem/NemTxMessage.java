/*
 * Holds a NEM transfer message as a raw payload with an integer type. It is read from JSON with a
 * hex payload and written back the same way. toBytes serializes it with the type first, and
 * toString decodes the payload as UTF-8.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.coins.nem.BinarySerializer;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.nio.charset.Charset;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class NemTxMessage implements TxMessage {

    byte[] payload;
    Integer type;

    public static NemTxMessage fromJSON(JSONObject message) throws JSONException {
        String payloadStr = message.getString("payload");
        // The payload arrives hex-encoded and is kept as decoded bytes.
        byte[] payload = Hex.decode(payloadStr);
        Integer type = message.getInt("type");

        return new NemTxMessage(payload, type);
    }

    NemTxMessage(byte[] payload, Integer type) {
        this.payload = payload;
        this.type = type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Integer getMessageType() {
        return type;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("payload", Hex.toHexString(payload)).put("type", type);
    }

    @Override
    public void serializeTo(AbstractTransaction tx) {
    }

    @Override
    public Type getType() {
        // Type 1 is public, and any other value, including encrypted payloads, is reported as
        // private.
        return (type == 1 ? Type.PUBLIC : Type.PRIVATE);
    }

    @Override
    public String toString() {
        return new String(payload, Charset.forName("UTF-8"));
    }

    public byte[] toBytes() {
        BinarySerializer serializer = new BinarySerializer();

        // The type is written before the payload; the serializer is closed only after its bytes
        // are taken.
        serializer.writeInt(type.intValue());
        serializer.writeBytes(payload);

        byte[] result = serializer.getBytes();
        serializer.close();

        return result;
    }
}
