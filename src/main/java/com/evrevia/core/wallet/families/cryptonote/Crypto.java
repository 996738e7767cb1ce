package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.whispersystems.curve25519.java.ge_add;
import org.whispersystems.curve25519.java.ge_cached;
import org.whispersystems.curve25519.java.ge_double_scalarmult;
import org.whispersystems.curve25519.java.ge_p1p1;
import org.whispersystems.curve25519.java.ge_p1p1_to_p2;
import org.whispersystems.curve25519.java.ge_p1p1_to_p3;
import org.whispersystems.curve25519.java.ge_p2;
import org.whispersystems.curve25519.java.ge_p3;
import org.whispersystems.curve25519.java.ge_p3_to_cached;
import org.whispersystems.curve25519.java.ge_p3_tobytes;
import org.whispersystems.curve25519.java.ge_scalarmult_base;
import org.whispersystems.curve25519.java.ge_tobytes;

/** Cryptonote key operations: hashes, keys, derivations and key images on Ed25519. */
public class Crypto {
    private static final byte[] SC_ZERO = new byte[32];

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
        return sc_ops.sc_reduce32(cn_fast_hash(data));
    }

    /** Hs(derivation || varint(output_index)). */
    public static byte[] derivation_to_scalar(byte[] derivation, int output_index) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(derivation, 0, derivation.length);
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
        sc_ops.ge_mul8(point8, point);
        ge_p3 res = new ge_p3();
        ge_p1p1_to_p3.ge_p1p1_to_p3(res, point8);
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
