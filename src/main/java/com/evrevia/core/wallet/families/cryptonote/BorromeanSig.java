/*
 * Holds a Borromean signature made of two RKey64 values and a 32-byte ee. It is written in binary
 * as s0, s1, then ee, and in JSON with ee as hex.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import mjson.Json;

public class BorromeanSig {
    RKey64 s0;
    RKey64 s1;
    byte[] ee;

    public void serialize(ByteArrayOutputStream bos) throws IOException {
        s0.serialize(bos);
        s1.serialize(bos);
        bos.write(ee);

    }


    /**
     * Reads in the same order serialize writes, taking exactly 32 bytes for ee.
     */
    public static BorromeanSig deserialize(ByteBuffer bb) {
        BorromeanSig res = new BorromeanSig();
        res.s0 = RKey64.deserialize(bb);
        res.s1 = RKey64.deserialize(bb);
        res.ee = Utils.deserializeBytes2(bb, 32);
        return res;
    }

    public Json toJson() {
        Json jo = Json.object();
        jo.set("s0", s0.toJson());
        jo.set("s1", s1.toJson());
        jo.set("ee", Utils.toHex(ee));
        return jo;
    }

    public static BorromeanSig fromJson(Json jo) {
        BorromeanSig bs = new BorromeanSig();
        bs.s0 = RKey64.fromJson(jo.at("s0"));
        bs.s1 = RKey64.fromJson(jo.at("s1"));
        bs.ee = Utils.toByteArray(jo.at("ee").asString());
        return bs;
    }
}
