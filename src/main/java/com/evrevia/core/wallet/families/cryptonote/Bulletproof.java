package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import mjson.Json;

public class Bulletproof {
    KeyV V;
    byte[] A;
    byte[] S;
    byte[] T1;
    byte[] T2;
    byte[] taux;
    byte[] mu;
    KeyV L;
    KeyV R;
    byte[] a;
    byte[] b;
    byte[] t;

    public Bulletproof() {}

    public Bulletproof(byte[] V, byte[] A, byte[] S, byte[] T1, byte[] T2, byte[] taux, byte[] mu, KeyV L, KeyV R, byte[] a, byte[] b, byte[] t) {

        this.V = new KeyV();
        this.V.m = new ArrayList<>();
        this.V.m.add(V);
        this.A = A;
        this.S = S;
        this.T1 = T1;
        this.T2 = T2;
        this.taux = taux;
        this.mu = mu;
        this.L = L;
        this.R = R;
        this.a = a;
        this.b = b;
        this.t = t;
    }

    public Bulletproof(KeyV V, byte[] A, byte[] S, byte[] T1, byte[] T2, byte[] taux, byte[] mu, KeyV L, KeyV R, byte[] a, byte[] b, byte[] t) {

        this.V = V;
        this.A = A;
        this.S = S;
        this.T1 = T1;
        this.T2 = T2;
        this.taux = taux;
        this.mu = mu;
        this.L = L;
        this.R = R;
        this.a = a;
        this.b = b;
        this.t = t;        
    }

    public void serialize(ByteArrayOutputStream bos) throws IOException, Error.SerializationError {
        if (!L.m.isEmpty() && L.m.size() == R.m.size()) {

            Utils.serializeBytes(bos, A);
            Utils.serializeBytes(bos, S);
            Utils.serializeBytes(bos, T1);
            Utils.serializeBytes(bos, T2);

            Utils.serializeBytes(bos, taux);
            Utils.serializeBytes(bos, mu);

            Utils.serializeVarInt(bos, L.m.size());
            L.serialize(bos);

            Utils.serializeVarInt(bos, R.m.size());
            R.serialize(bos);

            Utils.serializeBytes(bos, a);
            Utils.serializeBytes(bos, b);
            Utils.serializeBytes(bos, t);
        }
        else {
            throw new Error.SerializationError("Invalid bulletproof serialization, L-R size mismatch");
        }
    }


    public static Bulletproof deserialize(ByteBuffer bb) throws Error.VarIntOverflowException {
        Bulletproof res = new Bulletproof();
        int sz;
        res.A = Utils.deserializeBytes2(bb, 32);
        res.S = Utils.deserializeBytes2(bb, 32);
        res.T1 = Utils.deserializeBytes2(bb, 32);
        res.T2 = Utils.deserializeBytes2(bb, 32);

        res.taux = Utils.deserializeBytes2(bb, 32);
        res.mu = Utils.deserializeBytes2(bb, 32);

        sz = (int) Utils.deserializeVarInt(bb, 7);
        res.L = KeyV.deserialize(bb, sz);
        sz = (int) Utils.deserializeVarInt(bb, 7);
        res.R = KeyV.deserialize(bb, sz);
        res.a = Utils.deserializeBytes2(bb, 32);
        res.b = Utils.deserializeBytes2(bb, 32);
        res.t = Utils.deserializeBytes2(bb, 32);
        return res;
    }

    public Json toJson() {
        Json jo = Json.object();
        jo.set("A", Utils.toHex(A));
        jo.set("S", Utils.toHex(S));
        jo.set("T1", Utils.toHex(T1));
        jo.set("T2", Utils.toHex(T2));
        jo.set("taux", Utils.toHex(taux));
        jo.set("mu", Utils.toHex(mu));
        jo.set("L", L.toJson());
        jo.set("R", R.toJson());
        jo.set("a", Utils.toHex(a));
        jo.set("b", Utils.toHex(b));
        jo.set("t", Utils.toHex(t));
        return jo;
    }

    public static Bulletproof fromJson(Json jo) {
        Bulletproof bp = new Bulletproof();
        bp.A = Utils.toByteArray(jo.at("A").asString());
        bp.S = Utils.toByteArray(jo.at("S").asString());
        bp.T1 = Utils.toByteArray(jo.at("T1").asString());
        bp.T2 = Utils.toByteArray(jo.at("T2").asString());
        bp.taux = Utils.toByteArray(jo.at("taux").asString());
        bp.mu = Utils.toByteArray(jo.at("mu").asString());
        bp.L = KeyV.fromJson(jo.at("L"));
        bp.R = KeyV.fromJson(jo.at("R"));
        bp.a = Utils.toByteArray(jo.at("a").asString());
        bp.b = Utils.toByteArray(jo.at("b").asString());
        bp.t = Utils.toByteArray(jo.at("t").asString());
        return bp;
    }
}
