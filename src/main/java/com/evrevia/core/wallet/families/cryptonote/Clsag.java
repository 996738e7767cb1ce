package com.evrevia.core.wallet.families.cryptonote;

import mjson.Json;

public class Clsag {
    public KeyV s;
    public byte[] c1;
    public byte[] D;
    public byte[] I;

    public Json toJson() {
        Json jo = Json.object();
        jo.set("s", s.toJson());
        jo.set("c1", Utils.toHex(c1));
        jo.set("D", Utils.toHex(D));
        if (I != null) {
            jo.set("I", Utils.toHex(I));
        }
        return jo;
    }

    public static Clsag fromJson(Json jo) {
        Clsag clsag = new Clsag();
        clsag.s = KeyV.fromJson(jo.at("s"));
        clsag.c1 = Utils.toByteArray(jo.at("c1").asString());
        clsag.D = Utils.toByteArray(jo.at("D").asString());
        if (jo.has("I")) {
            clsag.I = Utils.toByteArray(jo.at("I").asString());
        }
        return clsag;
    }
}
