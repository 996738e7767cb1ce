/*
 * Holds a dest and mask byte pair and converts it to and from JSON, where a bare string stands for
 * the mask alone and an object may omit dest.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.nio.ByteBuffer;

import mjson.Json;

public class Ctkey {
    public byte[] dest;
    public byte[] mask;


    /**
     * Reads EC_POINT_LEN (32) bytes into mask only; dest stays null, so toJson leaves it out.
     */
    public static Ctkey deserialize(ByteBuffer bb) {
        Ctkey res = new Ctkey();
        res.mask = Utils.deserializeBytes2(bb, Constants.EC_POINT_LEN);
        return res;
    }

    public Json toJson() {
        Json jo = Json.object();
        if (dest != null)
            jo.set("dest", Utils.toHex(dest));
        jo.set("mask", Utils.toHex(mask));
        return jo;
    }

    public static Ctkey fromJson(Json jo) {
        Ctkey c = new Ctkey();
        return fromJson(jo, c);
    }

    /**
     * Fills and returns the given instance; a string node sets only the mask and leaves any
     * existing dest untouched.
     */
    public static Ctkey fromJson(Json jo, Ctkey c) {
        if (jo.isString()) {
            c.mask = Utils.toByteArray(jo.asString());
        } else {
            if (jo.has("dest"))
                c.dest = Utils.toByteArray(jo.at("dest").asString());
            c.mask = Utils.toByteArray(jo.at("mask").asString());
        }
        return c;
    }

    public static Ctkey fromData(String dest, String mask) {
        Ctkey c = new Ctkey();
        c.dest = Utils.toByteArray(dest);
        c.mask = Utils.toByteArray(mask);
        return c;
    }
}
