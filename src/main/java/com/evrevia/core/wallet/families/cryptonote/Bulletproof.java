/*
 * Builds and checks range proofs over Pedersen commitments, and converts them to and from the
 * binary layout and JSON. prove turns amounts and blinding scalars into commitments, bit vectors
 * and a chain of Fiat-Shamir challenges. It then folds the vectors down to one scalar pair in
 * log2(mn) rounds that each record an L and an R point. verify rederives the same challenges from
 * the stored points and checks two multi-exponentiation equalities. Both sides share the static
 * generator cache and the folding, scaling and inner-product helpers, so any change to a helper
 * affects both sides at once.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mjson.Json;

/**
 * A Bulletproof (Monero's bulletproofs.cc, v1 as the CLSAG transactions carry it) that amounts are below 2^64: V, A, S,
 * T1, T2, L and R are kept divided by 8; V is not serialized (it comes from the outputs' commitments).
 */
public class Bulletproof {
    /**
     * Bits per amount. Each commitment takes N consecutive slots in the bit vectors, so slot i
     * belongs to amount i / N and is bit i % N of it.
     */
    private static final int N = 64;
    /**
     * Group order; every scalar product and sum in this class is reduced modulo it.
     */
    private static final BigInteger L8 = sc_ops.L;
    /** Hi(i) at 2i, Gi(i) at 2i + 1: Hp(Keccak(H || "bulletproof" || varint(index))). */
    private static final List<byte[]> GENERATORS = new ArrayList<>();

    /**
     * The commitments divided by 8. deserialize and fromJson do not set it, so it must be filled
     * from the outputs before verify, which reads its size.
     */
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

    /**
     * Wraps the single commitment in a one-element KeyV, for proofs that cover one output.
     */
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

    /**
     * Writes A, S, T1, T2, taux and mu, then L and R each after a varint count, then a, b and t;
     * deserialize reads in the same order.
     */
    public void serialize(ByteArrayOutputStream bos) throws IOException, Error.SerializationError {
        // An empty L, or an L and R of different lengths, throws SerializationError and writes
        // nothing.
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


    /**
     * Each scalar and point is read as 32 bytes; the two varints give how many keys L and R hold.
     */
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

    /**
     * V is left out, matching the binary form.
     */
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

    /**
     * Grows the shared list on demand and returns the list itself. It is synchronized so two
     * threads cannot append the same index twice. Generator k is derived from the varint of k, so
     * the list is filled strictly in index order.
     */
    private static synchronized List<byte[]> generators(int count) {
        while (GENERATORS.size() < count) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.writeBytes(Crypto.H_KEY);
            bos.writeBytes("bulletproof".getBytes(StandardCharsets.US_ASCII));
            Utils.serializeVarInt(bos, GENERATORS.size());
            GENERATORS.add(Crypto.hashToPoint(Crypto.cn_fast_hash(bos.toByteArray())));
        }
        return GENERATORS;
    }

    /**
     * Takes every second generator starting at offset: offset 0 gives the even entries (Hi), 1 the
     * odd ones (Gi). For mn = 128 it needs 256 generators and returns 128 of them.
     */
    private static List<byte[]> gens(int mn, int offset) {
        List<byte[]> all = generators(2 * mn);
        List<byte[]> res = new ArrayList<>();
        for (int i = 0; i < mn; i++) {
            res.add(all.get(2 * i + offset));
        }
        return res;
    }

    /**
     * Smallest power of two not below count: 3 gives 4, 4 stays 4, and 0 or 1 give 1.
     */
    private static int padded(int count) {
        int m = 1;
        while (m < count) {
            m <<= 1;
        }
        return m;
    }

    /**
     * Walks a's length, so b must be at least as long as a.
     */
    private static BigInteger inner(List<BigInteger> a, List<BigInteger> b) {
        BigInteger res = BigInteger.ZERO;
        for (int i = 0; i < a.size(); i++) {
            res = res.add(a.get(i).multiply(b.get(i)));
        }
        return res.mod(L8);
    }

    /**
     * Multiplies by the inverse of 8 so a point can be stored as P / 8; times8 undoes this during
     * verification.
     */
    private static byte[] inv8(byte[] P) {
        return Crypto.mul(P, Crypto.INV_EIGHT);
    }

    private static byte[] times8(byte[] P) {
        return Crypto.mul(P, BigInteger.valueOf(8));
    }

    private static BigInteger rnd() {
        return Crypto.big(Crypto.random_scalar());
    }

    /** Proves that each amount (unsigned) is below 2^64, for the commitments gamma_j G + amount_j H. */
    static Bulletproof prove(List<Long> amounts, List<byte[]> gammas) {
        // The number of amounts is padded up to a power of two m, and padding slots hold the bits
        // of amount 0. For example, 3 amounts give m = 4 and mn = 256.
        int m = padded(amounts.size()), mn = m * N;
        List<byte[]> Gi = gens(mn, 1), Hi = gens(mn, 0);
        KeyV V = new KeyV();
        V.m = new ArrayList<>();
        // Expects gammas to have an entry for each amount.
        for (int j = 0; j < amounts.size(); j++) {
            V.m.add(inv8(Crypto.commit(amounts.get(j), gammas.get(j))));
        }
        List<BigInteger> aL = new ArrayList<>(), aR = new ArrayList<>(), sL = new ArrayList<>(), sR = new ArrayList<>();
        for (int i = 0; i < mn; i++) {
            long v = i / N < amounts.size() ? amounts.get(i / N) : 0;
            // The unsigned shift means a negative long is proven as its 64-bit pattern.
            aL.add(BigInteger.valueOf((v >>> (i % N)) & 1));
            // aR = aL - 1, so a slot holds 0 where the bit is 1 and -1 where it is 0.
            aR.add(aL.get(i).subtract(BigInteger.ONE));
            sL.add(rnd());
            sR.add(rnd());
        }
        BigInteger alpha = rnd(), rho = rnd(), tau1 = rnd(), tau2 = rnd();
        // A commits to the bits with blinding alpha; S commits to the random sL and sR with
        // blinding rho.
        byte[] A = inv8(exponent(aL, Gi, aR, Hi, alpha, Crypto.G_KEY));
        byte[] S = inv8(exponent(sL, Gi, sR, Hi, rho, Crypto.G_KEY));
        // The challenges must come from exactly the values verify later hashes, in the order V, A,
        // S.
        BigInteger[] yz = challengesYZ(V, A, S);
        BigInteger y = yz[0], z = yz[1];
        // l0 + sL X and r0 + r1 X are the two vector polynomials; t1 and t2 below are the X and
        // X^2 coefficients of their inner product.
        List<BigInteger> l0 = new ArrayList<>(), r0 = new ArrayList<>(), r1 = new ArrayList<>();
        BigInteger yi = BigInteger.ONE;
        for (int i = 0; i < mn; i++) {
            l0.add(aL.get(i).subtract(z));
            r0.add(aR.get(i).add(z).multiply(yi).add(zeroTwos(z, i)));
            r1.add(sR.get(i).multiply(yi));
            yi = yi.multiply(y).mod(L8);
        }
        BigInteger t1 = inner(l0, r1).add(inner(sL, r0)).mod(L8), t2 = inner(sL, r1);
        byte[] T1 = inv8(Crypto.multiexp(Arrays.asList(t1, tau1), Arrays.asList(Crypto.H_KEY, Crypto.G_KEY)));
        byte[] T2 = inv8(Crypto.multiexp(Arrays.asList(t2, tau2), Arrays.asList(Crypto.H_KEY, Crypto.G_KEY)));
        // x hashes z twice, then T1 and T2, which are the same inputs verify uses.
        BigInteger x = Crypto.hs(Crypto.sc(z), Crypto.sc(z), T1, T2);
        // taux = tau1 x + tau2 x^2 + the sum over j of z^(2+j) gamma_j, the blinding that balances
        // verify's first equation.
        BigInteger taux = tau1.multiply(x).add(tau2.multiply(x).multiply(x));
        BigInteger zj = z.multiply(z);
        for (byte[] gamma : gammas) {
            taux = taux.add(zj.multiply(Crypto.big(gamma)));
            zj = zj.multiply(z).mod(L8);
        }
        // mu = alpha + x rho blinds the combined commitment A + x S.
        BigInteger mu = x.multiply(rho).add(alpha).mod(L8);
        List<BigInteger> l = new ArrayList<>(), r = new ArrayList<>();
        for (int i = 0; i < mn; i++) {
            l.add(l0.get(i).add(sL.get(i).multiply(x)).mod(L8));
            r.add(r0.get(i).add(r1.get(i).multiply(x)).mod(L8));
        }
        BigInteger t = inner(l, r);
        // xip ties the inner-product rounds to x, taux, mu and t.
        BigInteger xip = Crypto.hs(Crypto.sc(x), Crypto.sc(x), Crypto.sc(taux), Crypto.sc(mu), Crypto.sc(t));
        // Hp holds y^-i Hi, so the r vector built with powers of y pairs with the unscaled
        // generators.
        List<byte[]> Gp = new ArrayList<>(Gi), Hp = scaledHi(Hi, y);
        KeyV Lv = new KeyV(), Rv = new KeyV();
        Lv.m = new ArrayList<>();
        Rv.m = new ArrayList<>();
        BigInteger cache = xip;
        // Each round halves the vectors, giving log2(mn) rounds; mn = 64 yields 6 L and 6 R
        // points.
        for (int n = mn / 2; n >= 1; n /= 2) {
            List<BigInteger> aLo = l.subList(0, n), aHi = l.subList(n, 2 * n), bLo = r.subList(0, n), bHi = r.subList(n, 2 * n);
            Lv.m.add(inv8(exponent(aLo, Gp.subList(n, 2 * n), bHi, Hp.subList(0, n), inner(aLo, bHi).multiply(xip), Crypto.H_KEY)));
            Rv.m.add(inv8(exponent(aHi, Gp.subList(0, n), bLo, Hp.subList(n, 2 * n), inner(aHi, bLo).multiply(xip), Crypto.H_KEY)));
            // Each round's challenge chains the previous one with this round's L and R, so verify
            // must replay the rounds in the same order.
            BigInteger w = cache = Crypto.hs(Crypto.sc(cache), Lv.m.get(Lv.m.size() - 1), Rv.m.get(Rv.m.size() - 1));
            BigInteger winv = w.modInverse(L8);
            // G and l fold with (w^-1, w) and (w, w^-1), while H and r use the opposite pairing,
            // so the weighted inner product is preserved across each halving.
            Gp = fold(Gp, winv, w);
            Hp = fold(Hp, w, winv);
            l = foldScalars(l, w, winv);
            r = foldScalars(r, winv, w);
        }
        // After the last round l and r hold one entry each; these are stored as a and b.
        return new Bulletproof(V, A, S, T1, T2, Crypto.sc(taux), Crypto.sc(mu), Lv, Rv, Crypto.sc(l.get(0)),
                Crypto.sc(r.get(0)), Crypto.sc(t));
    }

    /** Whether the proof holds for its V (the commitments divided by 8). */
    static boolean verify(Bulletproof bp) {
        try {
            // rounds is log2(mn), since mn is a power of two.
            int m = padded(bp.V.m.size()), mn = m * N, rounds = Integer.numberOfTrailingZeros(mn);
            // Rejects an empty V, more than 16 padded commitments, and an L or R of the wrong
            // length. For example, 2 commitments give m = 2 and mn = 128, so 7 L and 7 R points
            // are required.
            if (bp.V.m.isEmpty() || m > 16 || bp.L.m.size() != rounds || bp.R.m.size() != rounds) {
                return false;
            }
            // sc_check rejects any scalar that is not a reduced encoding.
            for (byte[] k : new byte[][] {bp.taux, bp.mu, bp.a, bp.b, bp.t}) {
                if (sc_ops.sc_check(k) != 0) {
                    return false;
                }
            }
            // The generators are taken with the same offsets prove uses.
            List<byte[]> Gi = gens(mn, 1), Hi = gens(mn, 0);
            BigInteger[] yz = challengesYZ(bp.V, bp.A, bp.S);
            BigInteger y = yz[0], z = yz[1];
            BigInteger x = Crypto.hs(Crypto.sc(z), Crypto.sc(z), bp.T1, bp.T2);
            BigInteger taux = Crypto.big(bp.taux), mu = Crypto.big(bp.mu), t = Crypto.big(bp.t);
            BigInteger xip = Crypto.hs(Crypto.sc(x), Crypto.sc(x), bp.taux, bp.mu, bp.t);
            // t H + taux G == z^2 sum z^j V_j + delta H + x T1 + x^2 T2
            BigInteger sumY = BigInteger.ZERO, yi = BigInteger.ONE, z2 = z.multiply(z).mod(L8);
            // sumY is the sum of y^i over all mn slots, used in delta.
            for (int i = 0; i < mn; i++) {
                sumY = sumY.add(yi);
                yi = yi.multiply(y).mod(L8);
            }
            // delta starts as (z - z^2) sumY; each padded amount then subtracts z^(3+j) (2^64 -
            // 1).
            BigInteger delta = z.subtract(z2).multiply(sumY), zj = z2.multiply(z);
            List<BigInteger> k = new ArrayList<>(Arrays.asList(x, x.multiply(x)));
            List<byte[]> P = new ArrayList<>(Arrays.asList(times8(bp.T1), times8(bp.T2)));
            for (int j = 0; j < m; j++) {
                delta = delta.subtract(zj.multiply(BigInteger.ONE.shiftLeft(N).subtract(BigInteger.ONE)));
                if (j < bp.V.m.size()) {
                    // zj is z^(3+j) here, so multiplying by z^-1 gives the weight z^(2+j) for V_j.
                    // Padding slots add to delta but have no commitment.
                    k.add(zj.multiply(z.modInverse(L8)));
                    P.add(times8(bp.V.m.get(j)));
                }
                zj = zj.multiply(z).mod(L8);
            }
            k.add(delta);
            P.add(Crypto.H_KEY);
            // The left side is t H + taux G; a mismatch fails before the costlier second check.
            if (!Bytes32.eq(Crypto.multiexp(Arrays.asList(t, taux), Arrays.asList(Crypto.H_KEY, Crypto.G_KEY)),
                    Crypto.multiexp(k, P))) {
                return false;
            }
            // A + x S - mu G - z <1, Gi> + <z y^i + z^(2+j) 2^k, H'> + t xip H, folded with the rounds' L and R
            List<byte[]> Hp = scaledHi(Hi, y);
            // Starts the second equation with A, x S, -mu G and t xip H, then adds the per-slot Gi
            // and Hp terms.
            k = new ArrayList<>(Arrays.asList(BigInteger.ONE, x, mu.negate(), t.multiply(xip)));
            P = new ArrayList<>(Arrays.asList(times8(bp.A), times8(bp.S), Crypto.G_KEY, Crypto.H_KEY));
            yi = BigInteger.ONE;
            for (int i = 0; i < mn; i++) {
                k.add(z.negate());
                P.add(Gi.get(i));
                k.add(z.multiply(yi).add(zeroTwos(z, i)));
                P.add(Hp.get(i));
                yi = yi.multiply(y).mod(L8);
            }
            BigInteger cache = xip;
            List<byte[]> Gp = Gi;
            // Replays the prover's challenges from the stored L and R, adding w^2 L and w^-2 R,
            // and folds the generators as prove did.
            for (int round = 0, n = mn / 2; n >= 1; round++, n /= 2) {
                BigInteger w = cache = Crypto.hs(Crypto.sc(cache), bp.L.m.get(round), bp.R.m.get(round));
                BigInteger winv = w.modInverse(L8);
                k.add(w.multiply(w));
                P.add(times8(bp.L.m.get(round)));
                k.add(winv.multiply(winv));
                P.add(times8(bp.R.m.get(round)));
                Gp = fold(Gp, winv, w);
                Hp = fold(Hp, w, winv);
            }
            BigInteger a = Crypto.big(bp.a), b = Crypto.big(bp.b);
            // Compares against a Gp[0] + b Hp[0] + a b xip H, with Gp and Hp each folded down to
            // one point.
            return Bytes32.eq(Crypto.multiexp(k, P), Crypto.multiexp(Arrays.asList(a, b, a.multiply(b).multiply(xip)),
                    Arrays.asList(Gp.get(0), Hp.get(0), Crypto.H_KEY)));
        } catch (Error.RingCtError | ArithmeticException e) {
            // A RingCtError or an ArithmeticException, such as modInverse of a zero challenge,
            // counts as a failed proof.
            return false;
        }
    }

    /** y and z: Hs(Hs(V), A, S) and Hs(y). */
    private static BigInteger[] challengesYZ(KeyV V, byte[] A, byte[] S) {
        // Hashes the concatenated V first, then hashes that digest with A and S to get y; z is the
        // hash of y alone.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        V.m.forEach(bos::writeBytes);
        BigInteger y = Crypto.hs(Crypto.sc(Crypto.hs(bos.toByteArray())), A, S);
        return new BigInteger[] {y, Crypto.hs(Crypto.sc(y))};
    }

    /** z^(2+j) 2^k for the bit i = jN + k. */
    private static BigInteger zeroTwos(BigInteger z, int i) {
        // With N = 64, slot i = 65 is bit 1 of amount 1 and gives z^3 * 2. The shift is not
        // reduced modulo the order.
        return z.modPow(BigInteger.valueOf(2 + i / N), L8).shiftLeft(i % N);
    }

    /** <a, G> + <b, H> + c C. */
    private static byte[] exponent(List<BigInteger> a, List<byte[]> G, List<BigInteger> b, List<byte[]> H, BigInteger c, byte[] C) {
        // Concatenates scalars and points in matching order for one multiexp, so a and G, and b
        // and H, must have equal lengths.
        List<BigInteger> k = new ArrayList<>(a);
        k.addAll(b);
        k.add(c);
        List<byte[]> P = new ArrayList<>(G);
        P.addAll(H);
        P.add(C);
        return Crypto.multiexp(k, P);
    }

    /** y^-i Hi. */
    private static List<byte[]> scaledHi(List<byte[]> Hi, BigInteger y) {
        // Entry i is Hi[i] times y^-i, with the powers reduced modulo the order.
        List<byte[]> res = new ArrayList<>();
        BigInteger yinv = y.modInverse(L8), yi = BigInteger.ONE;
        for (byte[] h : Hi) {
            res.add(Crypto.mul(h, yi));
            yi = yi.multiply(yinv).mod(L8);
        }
        return res;
    }

    /** lo * P_lo + hi * P_hi, halving the vector. */
    private static List<byte[]> fold(List<byte[]> P, BigInteger lo, BigInteger hi) {
        // Pairs entry i with entry n + i; if the size is odd, the last entry is dropped.
        int n = P.size() / 2;
        List<byte[]> res = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            res.add(Crypto.multiexp(Arrays.asList(lo, hi), Arrays.asList(P.get(i), P.get(n + i))));
        }
        return res;
    }

    /**
     * Applies the same folding to scalars, reduced modulo the order.
     */
    private static List<BigInteger> foldScalars(List<BigInteger> v, BigInteger lo, BigInteger hi) {
        int n = v.size() / 2;
        List<BigInteger> res = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            res.add(v.get(i).multiply(lo).add(v.get(n + i).multiply(hi)).mod(L8));
        }
        return res;
    }
}
