package com.evrevia.core.wallet.families.cryptonote;

import java.math.BigInteger;

import org.whispersystems.curve25519.java.fe_1;
import org.whispersystems.curve25519.java.fe_add;
import org.whispersystems.curve25519.java.fe_copy;
import org.whispersystems.curve25519.java.fe_frombytes;
import org.whispersystems.curve25519.java.fe_isnegative;
import org.whispersystems.curve25519.java.fe_isnonzero;
import org.whispersystems.curve25519.java.fe_mul;
import org.whispersystems.curve25519.java.fe_neg;
import org.whispersystems.curve25519.java.fe_pow22523;
import org.whispersystems.curve25519.java.fe_sq;
import org.whispersystems.curve25519.java.fe_sq2;
import org.whispersystems.curve25519.java.fe_sub;
import org.whispersystems.curve25519.java.ge_p1p1;
import org.whispersystems.curve25519.java.ge_p1p1_to_p2;
import org.whispersystems.curve25519.java.ge_p2;
import org.whispersystems.curve25519.java.ge_p2_dbl;
import org.whispersystems.curve25519.java.ge_p3;
import org.whispersystems.curve25519.java.sc_muladd;
import org.whispersystems.curve25519.java.sc_reduce;

/**
 * The scalar and point operations of Monero's crypto-ops that curve25519-java's ref10 port lacks:
 * decoding a point without negating it, the hash-to-point map, multiplication by the cofactor and
 * scalar reduction, addition and range check.
 */
public class sc_ops {
    /**
     * Static fields initialise in textual order, so P, A, D and SQRT_M1 must stay above the FE_
     * and root constants, which use them and sqrt().
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * l, the order of the base point's subgroup: 2^252 plus the constant.
     */
    static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger A = BigInteger.valueOf(486662);
    /**
     * The Ed25519 curve constant d = -121665 / 121666 mod p.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * 2 is a non-square mod p, so 2^((p-1)/4) squares to -1.
     */
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /**
     * The scalar 1 in little-endian form (its byte is set below), used by sc_add.
     */
    private static final byte[] SC_ONE = new byte[32];

    private static final int[] FE_D = fe(D);
    private static final int[] FE_SQRT_M1 = fe(SQRT_M1);
    private static final int[] FE_MINUS_A = fe(A.negate());
    private static final int[] FE_MINUS_A2 = fe(A.multiply(A).negate());
    // square roots of -2A(A+2), 2A(A+2), -sqrt(-1)A(A+2), sqrt(-1)A(A+2): any root serves, the sign is set afterwards
    private static final int[] FE_ROOT_1 = fe(sqrt(A.multiply(A.add(BigInteger.valueOf(2))).shiftLeft(1).negate()));
    private static final int[] FE_ROOT_2 = fe(sqrt(A.multiply(A.add(BigInteger.valueOf(2))).shiftLeft(1)));
    private static final int[] FE_ROOT_3 = fe(sqrt(SQRT_M1.multiply(A).multiply(A.add(BigInteger.valueOf(2))).negate()));
    private static final int[] FE_ROOT_4 = fe(sqrt(SQRT_M1.multiply(A).multiply(A.add(BigInteger.valueOf(2)))));

    static {
        SC_ONE[0] = 1;
    }

    /** Little-endian 32 bytes of x mod p as a field element. */
    private static int[] fe(BigInteger x) {
        int[] h = new int[10];
        fe_frombytes.fe_frombytes(h, toLE32(x.mod(P)));
        return h;
    }

    /**
     * x must be non-negative. Only its low 32 bytes are kept: 2^256 + 5 becomes 05 00 … 00, and a
     * sign byte from toByteArray is dropped.
     */
    static byte[] toLE32(BigInteger x) {
        byte[] be = x.toByteArray();
        byte[] le = new byte[32];
        for (int i = 0; i < 32 && i < be.length; i++) {
            le[i] = be[be.length - 1 - i];
        }
        return le;
    }

    /**
     * Reads s as an unsigned little-endian number of any length.
     */
    static BigInteger fromLE(byte[] s) {
        byte[] be = new byte[s.length];
        for (int i = 0; i < s.length; i++) {
            be[i] = s[s.length - 1 - i];
        }
        return new BigInteger(1, be);
    }

    /** A square root mod p (p = 5 mod 8) of a quadratic residue. */
    private static BigInteger sqrt(BigInteger a) {
        a = a.mod(P);
        // x = a^((p+3)/8) is a root of either a or -a; multiplying by sqrt(-1) turns a root of -a
        // into one of a.
        BigInteger x = a.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(a).mod(P).equals(BigInteger.ZERO)) {
            x = x.multiply(SQRT_M1).mod(P);
        }
        if (!x.multiply(x).subtract(a).mod(P).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException("not a square");
        }
        return x;
    }

    /** r = u v^3 (u v^7)^((p-5)/8), a square root of u/v when there is one. */
    private static void fe_divpowm1(int[] r, int[] u, int[] v) {
        int[] v3 = new int[10];
        int[] t = new int[10];
        fe_sq.fe_sq(v3, v);
        fe_mul.fe_mul(v3, v3, v);
        fe_sq.fe_sq(t, v3);
        fe_mul.fe_mul(t, t, v);
        fe_mul.fe_mul(t, t, u);
        fe_pow22523.fe_pow22523(t, t);
        fe_mul.fe_mul(t, t, v3);
        fe_mul.fe_mul(r, t, u);
    }

    /**
     * Decodes a compressed point into out (without ref10's negation). Returns 0, or -1 when s is not the
     * canonical encoding of a point of the curve.
     */
    public static int ge_frombytes_vartime(ge_p3 out, byte[] s) {
        byte[] y = s.clone();
        int sign = (y[31] >> 7) & 1;
        y[31] &= 0x7f;
        // Rejects y >= p, so each point has only one accepted encoding.
        if (fromLE(y).compareTo(P) >= 0) {
            return -1;
        }
        int[] u = new int[10];
        int[] v = new int[10];
        int[] vxx = new int[10];
        int[] check = new int[10];
        fe_frombytes.fe_frombytes(out.Y, y);
        fe_1.fe_1(out.Z);
        fe_sq.fe_sq(u, out.Y);
        fe_mul.fe_mul(v, u, FE_D);
        fe_sub.fe_sub(u, u, out.Z);      // u = y^2 - 1
        fe_add.fe_add(v, v, out.Z);      // v = d y^2 + 1
        // When v X^2 = u, X is the root. When v X^2 = -u, X times sqrt(-1) is the root.
        fe_divpowm1(out.X, u, v);
        fe_sq.fe_sq(vxx, out.X);
        fe_mul.fe_mul(vxx, vxx, v);
        fe_sub.fe_sub(check, vxx, u);
        if (fe_isnonzero.fe_isnonzero(check) != 0) {
            fe_add.fe_add(check, vxx, u);
            if (fe_isnonzero.fe_isnonzero(check) != 0) {
                return -1;
            }
            fe_mul.fe_mul(out.X, out.X, FE_SQRT_M1);
        }
        // x = 0 with the sign bit set is not a canonical encoding.
        if (fe_isnegative.fe_isnegative(out.X) != sign) {
            if (fe_isnonzero.fe_isnonzero(out.X) == 0) {
                return -1;
            }
            fe_neg.fe_neg(out.X, out.X);
        }
        // T = X Y holds because Z is 1.
        fe_mul.fe_mul(out.T, out.X, out.Y);
        return 0;
    }

    /** Monero's map of 32 bytes (read as a field element, all 256 bits) to a point of the curve. */
    static void ge_fromfe_frombytes_vartime(ge_p2 r, byte[] s) {
        // fe() reduces the full 256-bit value mod p, so the top bit is not cleared first.
        int[] u = fe(fromLE(s));
        int[] v = new int[10];
        int[] w = new int[10];
        int[] x = new int[10];
        int[] y = new int[10];
        int[] z = new int[10];
        int sign;

        fe_sq2.fe_sq2(v, u);             // v = 2 u^2
        fe_1.fe_1(w);
        fe_add.fe_add(w, v, w);          // w = 2 u^2 + 1
        fe_sq.fe_sq(x, w);
        fe_mul.fe_mul(y, FE_MINUS_A2, v);
        fe_add.fe_add(x, x, y);          // x = w^2 - 2 A^2 u^2
        fe_divpowm1(r.X, w, x);          // candidate root of w / x
        fe_sq.fe_sq(y, r.X);
        fe_mul.fe_mul(x, y, x);          // x = X^2 x
        fe_sub.fe_sub(y, w, x);
        fe_copy.fe_copy(z, FE_MINUS_A);
        boolean square = true;
        if (fe_isnonzero.fe_isnonzero(y) == 0) {
            fe_mul.fe_mul(r.X, r.X, FE_ROOT_2);
        } else {
            fe_add.fe_add(y, w, x);
            if (fe_isnonzero.fe_isnonzero(y) == 0) {
                fe_mul.fe_mul(r.X, r.X, FE_ROOT_1);
            } else {
                square = false;
            }
        }
        if (square) {
            fe_mul.fe_mul(r.X, r.X, u);
            fe_mul.fe_mul(z, z, v);      // z = -2 A u^2
            sign = 0;
        } else {
            fe_mul.fe_mul(x, x, FE_SQRT_M1);
            fe_sub.fe_sub(y, w, x);
            fe_mul.fe_mul(r.X, r.X, fe_isnonzero.fe_isnonzero(y) != 0 ? FE_ROOT_3 : FE_ROOT_4);
            sign = 1;                    // z = -A
        }
        if (fe_isnegative.fe_isnegative(r.X) != sign) {
            fe_neg.fe_neg(r.X, r.X);
        }
        // The result is projective: X/Z and Y/Z give the point.
        fe_add.fe_add(r.Z, z, w);
        fe_sub.fe_sub(r.Y, z, w);
        fe_mul.fe_mul(r.X, r.X, r.Z);
    }

    /** r = 8 t. */
    static void ge_mul8(ge_p1p1 r, ge_p2 t) {
        ge_p2 u = new ge_p2();
        // Three doublings; r is left in p1p1 form for the caller to convert.
        ge_p2_dbl.ge_p2_dbl(r, t);
        ge_p1p1_to_p2.ge_p1p1_to_p2(u, r);
        ge_p2_dbl.ge_p2_dbl(r, u);
        ge_p1p1_to_p2.ge_p1p1_to_p2(u, r);
        ge_p2_dbl.ge_p2_dbl(r, u);
    }

    /** s (32 or 64 bytes, little-endian) mod l. */
    static byte[] sc_reduce32(byte[] s) {
        // sc_reduce works on 64 bytes, so shorter input is zero-padded; more than 64 bytes throws.
        byte[] t = new byte[64];
        System.arraycopy(s, 0, t, 0, s.length);
        sc_reduce.sc_reduce(t);
        byte[] res = new byte[32];
        System.arraycopy(t, 0, res, 0, 32);
        return res;
    }

    /** r = a + b mod l. */
    public static void sc_add(byte[] r, byte[] a, byte[] b) {
        // Computes a × 1 + b so that the multiply-add returns a reduced sum.
        sc_muladd.sc_muladd(r, a, SC_ONE, b);
    }

    /** r = a - b mod l. */
    public static void sc_sub(byte[] r, byte[] a, byte[] b) {
        // mod(L) is never negative, so a < b wraps: 0 − 1 gives l − 1. r must hold at least 32
        // bytes.
        System.arraycopy(toLE32(fromLE(a).subtract(fromLE(b)).mod(L)), 0, r, 0, 32);
    }

    /** 0 when s is a canonical scalar (below l), -1 otherwise. */
    public static int sc_check(byte[] s) {
        // Reads all of s, so any value ≥ l fails, including one with the top bit set.
        return fromLE(s).compareTo(L) < 0 ? 0 : -1;
    }
}
