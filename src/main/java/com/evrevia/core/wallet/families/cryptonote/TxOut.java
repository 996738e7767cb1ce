/*
 * Pairs an amount with an output target. The binary form is the amount as a varint followed by the
 * target's own tagged encoding, and JSON nests the target under "target".
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class TxOut {
    public long amount;
    public TxOutTargetV target;

    public Json toJson() {
        Json jo = Json.object();
        jo.set("m_amount", amount);
        jo.set("target", target.toJson());
        return jo;
    }

    public static TxOut fromJson(Json jo) {
        TxOut res = new TxOut();
        res.amount = jo.at("m_amount").asLong();
        res.target = TxOutTargetV.fromJson(jo.at("target"));
        return res;
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        Utils.serializeVarInt(bos, amount);
        target.serialize(bos);
    }

    public static TxOut deserialize(ByteBuffer bb) throws Error.VarIntException, Error.SerializationError {
        TxOut res = new TxOut();
        res.amount = Utils.deserializeVarInt(bb, 64);
        // The target subtype is chosen by the tag byte that follows the amount.
        res.target = TxOutTargetV.deserialize(bb);
        return res;
    }
}
