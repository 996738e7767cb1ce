package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.whispersystems.curve25519.java.fe_mul;
import org.whispersystems.curve25519.java.fe_sq;
import org.whispersystems.curve25519.java.ge_add;
import org.whispersystems.curve25519.java.ge_cached;
import org.whispersystems.curve25519.java.ge_double_scalarmult;
import org.whispersystems.curve25519.java.ge_p1p1;
import org.whispersystems.curve25519.java.ge_p1p1_to_p2;
import org.whispersystems.curve25519.java.ge_p1p1_to_p3;
import org.whispersystems.curve25519.java.ge_p2;
import org.whispersystems.curve25519.java.ge_p3;
import org.whispersystems.curve25519.java.ge_p3_0;
import org.whispersystems.curve25519.java.ge_p3_to_cached;
import org.whispersystems.curve25519.java.ge_p3_tobytes;
import org.whispersystems.curve25519.java.ge_scalarmult_base;
import org.whispersystems.curve25519.java.ge_sub;
import org.whispersystems.curve25519.java.ge_tobytes;

/** Cryptonote key operations: hashes, keys, derivations and key images on Ed25519. */
public class Crypto {
    /**
     * The zero scalar for G in ge_double_scalarmult_vartime, so scalarmult gives a P alone.
     */
    private static final byte[] SC_ZERO = new byte[32];
    /** H, the second generator of the amount commitments (Monero's rct H). */
    private static final ge_p3 H = toPoint(Utils.toByteArray("8b655970153799af2aeadc9ff1add0ea6c7251d54154cfa92c173a0dd39c1f94"));

    /** Keccak-256 (original padding) of the concatenated parts. */
    public static byte[] cn_fast_hash(byte[]... parts) {
        KeccakDigest digest = new KeccakDigest(256);
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] res = new byte[32];
        digest.doFinal(res, 0);
        return res;
    }

    public static byte[] hash_to_scalar(byte[] data) {
        // Hs: the 32-byte Keccak hash reduced mod l into a scalar.
        return sc_ops.sc_reduce32(cn_fast_hash(data));
    }

    /** Hs(derivation || varint(output_index)). */
    public static byte[] derivation_to_scalar(byte[] derivation, int output_index) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(derivation, 0, derivation.length);
        // The index is a varint: index 5 adds one byte, index 300 adds two (0xAC 0x02).
        Utils.serializeVarInt(bos, output_index);
        return hash_to_scalar(bos.toByteArray());
    }

    public static byte[] random_scalar() {
        return sc_ops.sc_reduce32(Random.generate_random_bytes_not_thread_safe(64));
    }

    public static byte[] skGen() {
        return random_scalar();
    }

    public static byte[] getSecretViewKeyFromSecretSpendKey(byte[] secret_spend_key) {
        return hash_to_scalar(secret_spend_key);
    }

    /** sec G, or null when sec is not a canonical scalar. */
    public static byte[] secret_key_to_public_key(byte[] sec) {
        // A non-zero sc_check means sec is not below l.
        if (sc_ops.sc_check(sec) != 0) {
            return null;
        }
        return scalarmultBase(sec);
    }

    public static byte[] getPublicKey(byte[] priv) {
        return secret_key_to_public_key(priv);
    }

    /** (a mod l) G. */
    public static byte[] scalarmultBase(byte[] a) {
        ge_p3 point = new ge_p3();
        // The input is reduced first, so unlike secret_key_to_public_key this accepts
        // non-canonical scalars.
        ge_scalarmult_base.ge_scalarmult_base(point, sc_ops.sc_reduce32(a));
        byte[] res = new byte[32];
        ge_p3_tobytes.ge_p3_tobytes(res, point);
        return res;
    }

    /** a P; RingCtError when P is not a point. */
    public static byte[] scalarmultKey(byte[] P, byte[] a) {
        byte[] res = new byte[32];
        ge_tobytes.ge_tobytes(res, scalarmult(a, toPoint(P)));
        return res;
    }

    /** A + B; RingCtError when either is not a point. */
    public static byte[] addKeys(byte[] A, byte[] B) {
        ge_cached b = new ge_cached();
        ge_p3_to_cached.ge_p3_to_cached(b, toPoint(B));
        return add(toPoint(A), b);
    }

    public static boolean check_key(byte[] key) {
        return sc_ops.ge_frombytes_vartime(new ge_p3(), key) == 0;
    }

    /** 8 sec pub, or null when pub is not a point. */
    public static byte[] generate_key_derivation(PublicKey pub, SecretKey sec) {
        ge_p3 point = new ge_p3();
        if (sc_ops.ge_frombytes_vartime(point, pub.get()) != 0) {
            return null;
        }
        ge_p1p1 point8 = new ge_p1p1();
        // Multiplying by 8 clears the cofactor, as Monero's derivation does.
        sc_ops.ge_mul8(point8, scalarmult(sec.get(), point));
        ge_p2 res = new ge_p2();
        ge_p1p1_to_p2.ge_p1p1_to_p2(res, point8);
        byte[] derivation = new byte[32];
        ge_tobytes.ge_tobytes(derivation, res);
        return derivation;
    }

    /** Hs(derivation || output_index) G + base, or null when base is not a point. */
    public static byte[] derive_public_key(byte[] derivation, int output_index, Bytes32 base) {
        ge_p3 point = new ge_p3();
        if (sc_ops.ge_frombytes_vartime(point, base.get()) != 0) {
            return null;
        }
        ge_p3 scalarG = new ge_p3();
        ge_scalarmult_base.ge_scalarmult_base(scalarG, derivation_to_scalar(derivation, output_index));
        ge_cached cached = new ge_cached();
        ge_p3_to_cached.ge_p3_to_cached(cached, scalarG);
        return add(point, cached);
    }

    /** Hs(derivation || output_index) + base mod l. */
    public static byte[] derive_secret_key(byte[] derivation, int output_index, byte[] base) {
        byte[] res = new byte[32];
        // The sum is taken mod l.
        sc_ops.sc_add(res, base, derivation_to_scalar(derivation, output_index));
        return res;
    }

    /** sec Hp(pub). */
    public static byte[] generate_key_image(byte[] pub, byte[] sec) {
        byte[] res = new byte[32];
        ge_tobytes.ge_tobytes(res, scalarmult(sec, hash_to_ec(pub)));
        return res;
    }

    /** Hp(key) = 8 map(Keccak(key)). */
    static ge_p3 hash_to_ec(byte[] key) {
        ge_p2 point = new ge_p2();
        sc_ops.ge_fromfe_frombytes_vartime(point, cn_fast_hash(key));
        ge_p1p1 point8 = new ge_p1p1();
        // Multiplying by 8 puts Hp in the prime-order subgroup.
        sc_ops.ge_mul8(point8, point);
        ge_p3 res = new ge_p3();
        ge_p1p1_to_p3.ge_p1p1_to_p3(res, point8);
        return res;
    }

    /** mask G + amount H. */
    public static byte[] commit(long amount, byte[] mask) {
        ge_p2 res = new ge_p2();
        // The call computes a A + b G, so amount is the coefficient of H and mask the coefficient
        // of G; it runs in variable time.
        ge_double_scalarmult.ge_double_scalarmult_vartime(res, d2h(amount), H, mask);
        byte[] bytes = new byte[32];
        ge_tobytes.ge_tobytes(bytes, res);
        return bytes;
    }

    /** The commitment of a public amount: G + amount H. */
    public static byte[] zeroCommit(long amount) {
        byte[] one = new byte[32];
        // The scalar 1, little-endian.
        one[0] = 1;
        return commit(amount, one);
    }

    /** The amount as a little-endian 32-byte scalar. */
    static byte[] d2h(long amount) {
        byte[] res = new byte[32];
        // The eight low bytes of the long, as unsigned: d2h(258) is 02 01 followed by zeros, and
        // d2h(-1) encodes 2^64 - 1.
        for (int i = 0; i < 8; i++) {
            res[i] = (byte) (amount >>> (8 * i));
        }
        return res;
    }

    static long h2d(byte[] h) {
        long res = 0;
        // Only the first eight bytes are read, so h2d(d2h(x)) == x for every long.
        for (int i = 7; i >= 0; i--) {
            res = (res << 8) | (h[i] & 0xff);
        }
        return res;
    }

    /** The output's mask for ecdh v2: Hs("commitment_mask" || sharedSec). */
    public static byte[] genCommitmentMask(byte[] sharedSec) {
        return hash_to_scalar(concat("commitment_mask".getBytes(StandardCharsets.US_ASCII), sharedSec));
    }

    /**
     * Hides the tuple's mask and amount with the output's shared secret (its derivation scalar): v2 (Bulletproof2 and
     * CLSAG) keeps only the amount, xored with Keccak("amount" || sharedSec); v1 adds Hs(sharedSec) to the mask and
     * Hs(Hs(sharedSec)) to the amount.
     */
    public static void ecdhEncode(RctSig.EcdhTuple t, byte[] sharedSec, boolean v2) {
        if (v2) {
            // v2 stores no mask; ecdhDecode derives it again with genCommitmentMask.
            t.mask = new byte[32];
            t.amount = xor8(t.amount, sharedSec);
        } else {
            byte[] s1 = hash_to_scalar(sharedSec);
            // v1 adds mod l, and decoding subtracts the same two hashes.
            sc_ops.sc_add(t.mask, t.mask, s1);
            sc_ops.sc_add(t.amount, t.amount, hash_to_scalar(s1));
        }
    }

    public static void ecdhDecode(RctSig.EcdhTuple t, byte[] sharedSec, boolean v2) {
        if (v2) {
            t.mask = genCommitmentMask(sharedSec);
            t.amount = xor8(t.amount, sharedSec);
        } else {
            byte[] s1 = hash_to_scalar(sharedSec);
            sc_ops.sc_sub(t.mask, t.mask, s1);
            sc_ops.sc_sub(t.amount, t.amount, hash_to_scalar(s1));
        }
    }

    private static byte[] xor8(byte[] amount, byte[] sharedSec) {
        // Only the first eight bytes of the hash are used, matching the eight amount bytes; the
        // other 24 bytes stay zero.
        byte[] factor = cn_fast_hash("amount".getBytes(StandardCharsets.US_ASCII), sharedSec);
        byte[] res = new byte[32];
        for (int i = 0; i < 8; i++) {
            res[i] = (byte) (amount[i] ^ factor[i]);
        }
        return res;
    }

    /**
     * The amount of output i, to the holder of the view key, from the transaction public key txPubKey; its mask goes to
     * maskOut. RingCtError when the output is not the view key's or its commitment does not open to the amount.
     */
    public static long decodeRct(RctSig rv, PublicKey txPubKey, SecretKey view, int i, byte[] maskOut) {
        // The check relies on the RingCT type constants being numbered in order from Full to
        // CLSAG.
        if (rv == null || rv.type < Constants.RCTTypeFull || rv.type > Constants.RCTTypeCLSAG) {
            throw new Error.RingCtError("Unsupported RingCT type " + (rv == null ? null : rv.type));
        }
        if (i < 0 || i >= rv.ecdhInfo.size() || i >= rv.outPk.size()) {
            throw new Error.RingCtError("Bad output index " + i);
        }
        byte[] derivation = generate_key_derivation(txPubKey, view);
        if (derivation == null) {
            throw new Error.RingCtError("Bad transaction public key");
        }
        RctSig.EcdhTuple t = rv.ecdhInfo.get(i).copy();
        // The derivation scalar depends on the output index, so each output has its own secret;
        // types from Bulletproof2 on use v2.
        ecdhDecode(t, derivation_to_scalar(derivation, i), rv.type >= Constants.RCTTypeBulletproof2);
        long amount = h2d(t.amount);
        // A wrong view key or another wallet's output gives a commitment that does not match;
        // maskOut is written only after this check passes.
        if (!Bytes32.eq(commit(amount, t.mask), rv.outPk.m.get(i).mask)) {
            throw new Error.RingCtError("Amount decoded incorrectly");
        }
        System.arraycopy(t.mask, 0, maskOut, 0, 32);
        return amount;
    }

    /** MLSAG and Borromean signatures: the wallet always signs RingCT simple with bulletproofs (genRctSimple). */
    public static RctSig genRct(byte[] message, CtkeyV inSk, KeyV destinations, List<Long> amounts, CtkeyM mixRing,
                                KeyV amount_keys, int index, CtkeyV outSk, RCTConfig rct_config) {
        throw new UnsupportedOperationException("Full RingCT signatures are not made; the wallet signs RCT simple");
    }

    /**
     * RingCT simple of type CLSAG (Monero's genRctSimple): one padded bulletproof over the outputs, whose masks come
     * from the amount keys; the amounts hidden with ecdh v2; pseudo outputs whose masks sum to the outputs' masks; one
     * CLSAG per input over the pre-signature hash. outSk gets the outputs' masks.
     */
    public static RctSig genRctSimple(byte[] message, CtkeyV inSk, KeyV destinations, List<Long> inamounts,
                                      List<Long> outamounts, long txnFee, CtkeyM mixRing, KeyV amount_keys,
                                      List<Integer> index, CtkeyV outSk, RCTConfig rct_config) {
        // Only bulletproofs of version 3 or later are made.
        if (rct_config.range_proof_type == Constants.RangeProofType.RangeProofBorromean || rct_config.bp_version < 3) {
            throw new Error.RingCtError("Only CLSAG signatures with bulletproofs are made");
        }
        int nIn = inamounts.size(), nOut = outamounts.size();
        if (nIn == 0 || inSk.size() != nIn || mixRing.m.size() != nIn || index.size() != nIn || nOut == 0
                || destinations.m.size() != nOut || amount_keys.m.size() != nOut) {
            throw new Error.RingCtError("Mismatched sizes of inputs or outputs");
        }
        RctSig rv = new RctSig();
        rv.type = Constants.RCTTypeCLSAG;
        rv.message = message;
        rv.mixRing = mixRing;
        rv.txnFee = txnFee;
        List<byte[]> masks = new ArrayList<>();
        for (byte[] k : amount_keys.m) {
            // Each output mask comes from its amount key, so the receiver can rebuild it with
            // genCommitmentMask.
            masks.add(genCommitmentMask(k));
        }
        rv.p = new RctSig.Prunable();
        Bulletproof bp = Bulletproof.prove(outamounts, masks);
        rv.p.bulletproofs.add(bp);
        rv.outPk = new CtkeyV();
        rv.outPk.m = new ArrayList<>();
        outSk.m = new ArrayList<>();
        BigInteger sumOut = BigInteger.ZERO;
        for (int i = 0; i < nOut; i++) {
            Ctkey pk = new Ctkey();
            pk.dest = destinations.m.get(i);
            // The bulletproof's V holds commitments times 1/8; multiplying by 8 gives the real
            // commitment, and verRctSimple divides by 8 again.
            pk.mask = mul(bp.V.m.get(i), BigInteger.valueOf(8));
            rv.outPk.m.add(pk);
            Ctkey sk = new Ctkey();
            sk.mask = masks.get(i);
            outSk.m.add(sk);
            sumOut = sumOut.add(big(masks.get(i)));
            RctSig.EcdhTuple t = new RctSig.EcdhTuple();
            t.mask = masks.get(i);
            t.amount = d2h(outamounts.get(i));
            ecdhEncode(t, amount_keys.m.get(i), true);
            rv.ecdhInfo.add(t);
        }
        rv.p.pseudoOuts = new KeyV();
        rv.p.pseudoOuts.m = new ArrayList<>();
        List<BigInteger> a = new ArrayList<>();
        for (int i = 0; i < nIn; i++) {
            // The last pseudo mask makes the pseudo masks sum to the output masks mod l. With two
            // inputs: a1 = sumOut - a0 mod l. The pseudo commitments then exceed the outputs by
            // exactly fee times H.
            a.add(i < nIn - 1 ? big(skGen()) : sumOut.subtract(a.stream().reduce(BigInteger.ZERO, BigInteger::add)).mod(sc_ops.L));
            rv.p.pseudoOuts.m.add(commit(inamounts.get(i), sc(a.get(i))));
        }
        // This must run after outPk, ecdhInfo and pseudoOuts are filled, because the hash
        // serializes them.
        byte[] full = get_pre_mlsag_hash(rv);
        for (int i = 0; i < nIn; i++) {
            Ctkey sk = inSk.m.get(i);
            // Each input's secret is its mask minus its pseudo mask, which opens its commitment
            // minus the pseudo output.
            rv.p.CLSAGs.add(Clsag.prove(full, mixRing.m.get(i), sk.dest, big(sk.mask).subtract(a.get(i)),
                    rv.p.pseudoOuts.m.get(i), index.get(i)));
        }
        return rv;
    }

    /**
     * Checks a RingCT simple signature of type CLSAG as Monero's verRctSimple does: the pseudo outputs sum to the
     * output commitments plus the fee, the bulletproof (its V from the output commitments) holds, and each input's CLSAG
     * over its ring (the outputs' keys and commitments) signs the pre-signature hash with the input's key image.
     */
    public static boolean verRctSimple(RctSig rv, byte[] message, CtkeyM mixRing, List<byte[]> keyImages) {
        try {
            if (rv.type != Constants.RCTTypeCLSAG || rv.p == null || rv.p.bulletproofs.size() != 1
                    || rv.p.CLSAGs.size() != keyImages.size() || mixRing.m.size() != keyImages.size()
                    || rv.p.pseudoOuts.m.size() != keyImages.size()) {
                return false;
            }
            List<BigInteger> ones = new ArrayList<>();
            List<byte[]> outs = new ArrayList<>();
            Bulletproof bp = rv.p.bulletproofs.get(0);
            // V is rebuilt from outPk and overwrites the bulletproof's field in rv; the
            // pre-signature hash leaves V out.
            bp.V = new KeyV();
            bp.V.m = new ArrayList<>();
            for (Ctkey k : rv.outPk.m) {
                ones.add(BigInteger.ONE);
                outs.add(k.mask);
                bp.V.m.add(mul(k.mask, INV_EIGHT));
            }
            // The fee goes on the output side as fee times H.
            ones.add(BigInteger.valueOf(rv.txnFee));
            outs.add(H_KEY);
            if (!Bytes32.eq(multiexp(Collections.nCopies(rv.p.pseudoOuts.m.size(), BigInteger.ONE), rv.p.pseudoOuts.m),
                    multiexp(ones, outs)) || !Bulletproof.verify(bp)) {
                return false;
            }
            // This writes the message into rv before hashing.
            rv.message = message;
            byte[] full = get_pre_mlsag_hash(rv);
            for (int i = 0; i < keyImages.size(); i++) {
                Clsag sig = rv.p.CLSAGs.get(i);
                // The given key images are written into rv's signatures before checking.
                sig.I = keyImages.get(i);
                if (!Clsag.verify(full, mixRing.m.get(i), rv.p.pseudoOuts.m.get(i), sig)) {
                    return false;
                }
            }
            return true;
        } catch (Error.RingCtError e) {
            return false;
        }
    }

    /** Keccak of the message, of the signature's base and of the bulletproofs' keys but V. */
    static byte[] get_pre_mlsag_hash(RctSig rv) {
        try {
            ByteArrayOutputStream base = new ByteArrayOutputStream();
            // The base is serialized with the input and output counts.
            rv.serialize(base, rv.p.pseudoOuts.m.size(), rv.outPk.size());
            ByteArrayOutputStream kv = new ByteArrayOutputStream();
            for (Bulletproof bp : rv.p.bulletproofs) {
                for (byte[] k : new byte[][] {bp.A, bp.S, bp.T1, bp.T2, bp.taux, bp.mu}) {
                    kv.write(k);
                }
                bp.L.serialize(kv);
                bp.R.serialize(kv);
                for (byte[] k : new byte[][] {bp.a, bp.b, bp.t}) {
                    kv.write(k);
                }
            }
            return cn_fast_hash(rv.message, cn_fast_hash(base.toByteArray()), cn_fast_hash(kv.toByteArray()));
        } catch (IOException | Error.SerializationError e) {
            throw new Error.RingCtError("Cannot serialize the signature: " + e.getMessage());
        }
    }

    static final byte[] H_KEY = Utils.toByteArray("8b655970153799af2aeadc9ff1add0ea6c7251d54154cfa92c173a0dd39c1f94");
    /**
     * G as a key: 1 G.
     */
    static final byte[] G_KEY = scalarmultBase(sc(BigInteger.ONE));
    /**
     * 8^-1 mod l, which undoes the factor 8 applied to bulletproof V.
     */
    static final BigInteger INV_EIGHT = BigInteger.valueOf(8).modInverse(sc_ops.L);

    /** The scalar x mod l, little-endian. */
    static byte[] sc(BigInteger x) {
        return sc_ops.toLE32(x.mod(sc_ops.L));
    }

    static BigInteger big(byte[] s) {
        return sc_ops.fromLE(s);
    }

    /** Hs of the concatenated parts, as a number. */
    static BigInteger hs(byte[]... parts) {
        return big(sc_ops.sc_reduce32(cn_fast_hash(parts)));
    }

    /** Hp(k) as a key. */
    static byte[] hashToPoint(byte[] k) {
        byte[] res = new byte[32];
        ge_p3_tobytes.ge_p3_tobytes(res, hash_to_ec(k));
        return res;
    }

    /** A - B; RingCtError when either is not a point. */
    public static byte[] subKeys(byte[] A, byte[] B) {
        ge_cached b = new ge_cached();
        ge_p3_to_cached.ge_p3_to_cached(b, toPoint(B));
        ge_p1p1 diff = new ge_p1p1();
        ge_sub.ge_sub(diff, toPoint(A), b);
        ge_p2 res = new ge_p2();
        ge_p1p1_to_p2.ge_p1p1_to_p2(res, diff);
        byte[] bytes = new byte[32];
        ge_tobytes.ge_tobytes(bytes, res);
        return bytes;
    }

    static byte[] mul(byte[] P, BigInteger a) {
        return multiexp(Collections.singletonList(a), Collections.singletonList(P));
    }

    /** The sum of a_i P_i (variable time); RingCtError when a P_i is not a point. */
    static byte[] multiexp(List<BigInteger> a, List<byte[]> P) {
        ge_p3 acc = new ge_p3();
        // The sum starts at the identity, so empty lists give the identity's encoding.
        ge_p3_0.ge_p3_0(acc);
        for (int i = 0; i < a.size(); i++) {
            ge_p2 t = scalarmult(sc(a.get(i)), toPoint(P.get(i)));
            ge_p3 t3 = new ge_p3();
            // Converts from p2 to p3: X' = XZ, Y' = YZ, Z' = Z^2 and T' = XY, which satisfies
            // X'Y'/Z' = T'.
            fe_mul.fe_mul(t3.X, t.X, t.Z);
            fe_mul.fe_mul(t3.Y, t.Y, t.Z);
            fe_sq.fe_sq(t3.Z, t.Z);
            fe_mul.fe_mul(t3.T, t.X, t.Y);
            ge_cached c = new ge_cached();
            ge_p3_to_cached.ge_p3_to_cached(c, t3);
            ge_p1p1 sum = new ge_p1p1();
            ge_add.ge_add(sum, acc, c);
            ge_p1p1_to_p3.ge_p1p1_to_p3(acc, sum);
        }
        byte[] res = new byte[32];
        ge_p3_tobytes.ge_p3_tobytes(res, acc);
        return res;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] res = new byte[a.length + b.length];
        System.arraycopy(a, 0, res, 0, a.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }

    private static ge_p3 toPoint(byte[] key) {
        ge_p3 point = new ge_p3();
        if (sc_ops.ge_frombytes_vartime(point, key) != 0) {
            throw new Error.RingCtError("Not a point: " + Utils.toHex(key));
        }
        return point;
    }

    /** a P (variable time), for a below 2^255. */
    private static ge_p2 scalarmult(byte[] a, ge_p3 P) {
        ge_p2 res = new ge_p2();
        ge_double_scalarmult.ge_double_scalarmult_vartime(res, a, P, SC_ZERO);
        return res;
    }

    private static byte[] add(ge_p3 a, ge_cached b) {
        ge_p1p1 sum = new ge_p1p1();
        ge_add.ge_add(sum, a, b);
        ge_p2 res = new ge_p2();
        ge_p1p1_to_p2.ge_p1p1_to_p2(res, sum);
        byte[] bytes = new byte[32];
        ge_tobytes.ge_tobytes(bytes, res);
        return bytes;
    }
}
