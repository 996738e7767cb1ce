package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import mjson.Json;

/** A CLSAG ring signature (Monero's rctSigs.cpp CLSAG_Gen and verRctCLSAGSimple): s, c1, D / 8 and the key image I. */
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

    /**
     * Signs message with the ring's member l, whose key is p and whose commitment minus Coffset is z G: I = p Hp(P_l),
     * D = z Hp(P_l).
     */
    static Clsag prove(byte[] message, CtkeyV ring, byte[] p, BigInteger z, byte[] Coffset, int l) {
        // l must be a valid index into the ring, and p must be the secret key of member l.
        int n = ring.size();
        byte[] Hl = Crypto.hashToPoint(ring.m.get(l).dest);
        BigInteger a = Crypto.big(Crypto.random_scalar());
        Clsag sig = new Clsag();
        sig.I = Crypto.mul(Hl, Crypto.big(p));
        byte[] D = Crypto.mul(Hl, z);
        // D is stored divided by 8; verify multiplies it back by 8.
        sig.D = Crypto.mul(D, Crypto.INV_EIGHT);
        // The aggregation hashes the stored D / 8, not D, matching verify.
        BigInteger[] mu = aggregate(ring, sig.I, sig.D, Coffset);
        byte[] prefix = roundPrefix(message, ring, Coffset);
        BigInteger c = Crypto.hs(prefix, Crypto.scalarmultBase(Crypto.sc(a)), Crypto.mul(Hl, a));
        BigInteger[] s = new BigInteger[n];
        // Walks from l + 1 around the ring, recording c1 on passing index 0, until reaching l.
        // With one member, c1 is the first challenge.
        for (int i = (l + 1) % n; ; i = (i + 1) % n) {
            if (i == 0) {
                sig.c1 = Crypto.sc(c);
            }
            if (i == l) {
                break;
            }
            s[i] = Crypto.big(Crypto.random_scalar());
            c = round(prefix, ring.m.get(i), Coffset, s[i], c, mu, sig.I, D);
        }
        // s_l = a - c (mu_P p + mu_C z) closes the ring so that verify's walk returns to c1.
        s[l] = a.subtract(c.multiply(mu[0].multiply(Crypto.big(p)).add(mu[1].multiply(z))));
        sig.s = new KeyV();
        sig.s.m = new java.util.ArrayList<>();
        for (BigInteger si : s) {
            sig.s.m.add(Crypto.sc(si));
        }
        return sig;
    }

    /** Whether sig (with its key image I) signs message with a member of the ring. */
    static boolean verify(byte[] message, CtkeyV ring, byte[] Coffset, Clsag sig) {
        int n = ring.size();
        if (sig.s == null || sig.s.m.size() != n || sig.I == null || sc_ops.sc_check(sig.c1) != 0
                || sig.s.m.stream().anyMatch(si -> sc_ops.sc_check(si) != 0) || Bytes32.eq(sig.I, IDENTITY)
                || !Bytes32.eq(Crypto.scalarmultKey(sig.I, sc_ops.toLE32(sc_ops.L)), IDENTITY)) {
            return false;
        }
        byte[] D = Crypto.mul(sig.D, BigInteger.valueOf(8));
        BigInteger[] mu = aggregate(ring, sig.I, sig.D, Coffset);
        byte[] prefix = roundPrefix(message, ring, Coffset);
        BigInteger c = Crypto.big(sig.c1);
        // Walks the full ring from c1; the signature holds only if the walk returns to c1.
        for (int i = 0; i < n; i++) {
            c = round(prefix, ring.m.get(i), Coffset, Crypto.big(sig.s.m.get(i)), c, mu, sig.I, D);
        }
        return c.equals(Crypto.big(sig.c1));
    }

    /**
     * The scalar 1 encoded in 32 bytes, which is also the encoding of the identity point.
     */
    private static final byte[] IDENTITY = Crypto.sc(BigInteger.ONE);

    /** The next challenge: Hs(prefix, s G + c mu_P P + c mu_C (C - Coffset), s Hp(P) + c mu_P I + c mu_C D). */
    private static BigInteger round(byte[] prefix, Ctkey member, byte[] Coffset, BigInteger s, BigInteger c,
                                    BigInteger[] mu, byte[] I, byte[] D) {
        List<BigInteger> k = Arrays.asList(s, mu[0].multiply(c), mu[1].multiply(c));
        byte[] L = Crypto.multiexp(k, Arrays.asList(Crypto.G_KEY, member.dest, Crypto.subKeys(member.mask, Coffset)));
        byte[] R = Crypto.multiexp(k, Arrays.asList(Crypto.hashToPoint(member.dest), I, D));
        return Crypto.hs(prefix, L, R);
    }

    /** mu_P and mu_C: Hs("CLSAG_agg_0" or "CLSAG_agg_1", the ring's keys, its commitments, I, D / 8, Coffset). */
    private static BigInteger[] aggregate(CtkeyV ring, byte[] I, byte[] D8, byte[] Coffset) {
        // Hash input order: all member keys, all commitments, then I, D / 8 and Coffset.
        byte[] keys = Crypto.concat(Crypto.concat(keys(ring, true), keys(ring, false)), Crypto.concat(I, Crypto.concat(D8, Coffset)));
        return new BigInteger[] {Crypto.hs(domain("CLSAG_agg_0"), keys), Crypto.hs(domain("CLSAG_agg_1"), keys)};
    }

    private static byte[] roundPrefix(byte[] message, CtkeyV ring, byte[] Coffset) {
        return Crypto.concat(Crypto.concat(domain("CLSAG_round"), Crypto.concat(keys(ring, true), keys(ring, false))),
                Crypto.concat(Coffset, message));
    }

    private static byte[] keys(CtkeyV ring, boolean dest) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Ctkey k : ring.m) {
            bos.writeBytes(dest ? k.dest : k.mask);
        }
        return bos.toByteArray();
    }

    /** The domain string in a zeroed 32-byte key. */
    private static byte[] domain(String name) {
        // Pads the name with zero bytes to 32; names over 32 bytes would be cut.
        return Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 32);
    }
}
