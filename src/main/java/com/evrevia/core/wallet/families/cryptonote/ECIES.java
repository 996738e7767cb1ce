/*
 * Encrypts a message to a 32-byte public key and decrypts it with the matching secret key. The
 * sender multiplies the public key by a one-time scalar, and the receiver multiplies that scalar's
 * base-point multiple by its secret key, so both arrive at the same point. From that point, PBKDF2
 * with HMAC-SHA256 (4096 iterations, random 8-byte salt) derives a 128-bit AES key, and the
 * point's first 16 bytes serve as the CTR counter block. The output packs the one-time point, the
 * salt and the ciphertext, and each public method reports failure by logging and returning null
 * instead of throwing.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECIES {
    private static final Logger log = LoggerFactory.getLogger(ECIES.class);
    private static final SecureRandom random = new SecureRandom();
    private static final String ENCRYPTION_ALGO = "AES";
    private static final String ENCRYPTION_METHOD = "AES/CTR/NoPadding";
    private static final int ITERATIONS = 4096;
    private static final int KEY_LENGTH_BITS = 128;
    private static final int SALT_LENGTH = 8; // bytes
    private static final int IV_LENGTH = 16; // bytes

    /**
     * derivedKeyLength is in bits, so 128 yields a 16-byte AES key.
     */
    private static byte[] deriveSymmetricKey(byte[] secret, byte[] salt, int iterations, int derivedKeyLength) {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(secret, salt, iterations);
        return ((KeyParameter) gen.generateDerivedParameters(derivedKeyLength)).getKey();
    }

    /**
     * CTR with no padding keeps the ciphertext the same length as the data, and decrypt must get
     * the same iv and key to reverse it.
     */
    private static byte[] encrypt(byte[] iv, byte[] keyBytes, byte[] data)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, ENCRYPTION_ALGO);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_METHOD);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] decrypt(byte[] iv, byte[] keyBytes, byte[] data)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, ENCRYPTION_ALGO);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_METHOD);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * Wire layout is bG (32 bytes), then salt (8 bytes), then ciphertext, in that order.
     */
    private static class EncryptedData {
        byte[] encrypted;
        byte[] salt;
        byte[] bG;

        byte[] serialize() {
            // The buffer is sized from the three arrays, so all of them must be set before
            // serializing.
            ByteBuffer bb = ByteBuffer.allocate(salt.length + bG.length + encrypted.length);
            bb.put(bG);
            bb.put(salt);
            bb.put(encrypted);
            return bb.array();
        }

        static EncryptedData deserialize(byte[] data) {
            EncryptedData ed = new EncryptedData();
            // At least 40 bytes are needed; exactly 40 gives an empty ciphertext.
            if (data.length < 32 + SALT_LENGTH) {
                log.error(String.format("Unable to deserialize data, too short: %d", data.length));
                return null;
            }
            ByteBuffer bb = ByteBuffer.wrap(data);
            ed.bG = new byte[32];
            ed.salt = new byte[SALT_LENGTH];
            ed.encrypted = new byte[data.length - 32 - SALT_LENGTH];

            bb.get(ed.bG);
            bb.get(ed.salt);
            bb.get(ed.encrypted);
            return ed;
        }
    }

    public static byte[] encrypt(byte[] publicKey, byte[] message) {
        EncryptedData ed = new EncryptedData();
        // bG is sent in the clear so that decrypt can multiply it by the secret key and reproduce
        // bA.
        byte[] scalar = Crypto.skGen();
        ed.bG = Crypto.scalarmultBase(scalar);
        byte[] bA;
        try {
            bA = Crypto.scalarmultKey(publicKey, scalar);
        } catch (Error.RingCtError e) {
            log.error("Unable to encrypt data", e);
            return null;
        }
        ed.salt = new byte[SALT_LENGTH];
        random.nextBytes(ed.salt);
        // A fresh salt per call means the same shared point still yields a different key each
        // time.
        byte[] keyData = deriveSymmetricKey(bA, ed.salt, ITERATIONS, KEY_LENGTH_BITS);
        // The IV is not stored; decrypt recomputes it from the same shared point.
        byte[] iv = Utils.subBytes(bA, 0, IV_LENGTH);
        try {
            ed.encrypted= encrypt(iv, keyData, message);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            log.error("Unable to encrypt data", e);
            return null;
        }
        return ed.serialize();
    }

    /**
     * Returns null for input shorter than 40 bytes, for a point multiplication error, or for a
     * cipher failure.
     */
    public static byte[] decrypt(byte[] secretKey, byte[] encrypted) {
        EncryptedData ed = EncryptedData.deserialize(encrypted);
        if (ed == null)
            return null;
        byte[] bA;
        try {
            bA = Crypto.scalarmultKey(ed.bG, secretKey);
        } catch (Error.RingCtError e) {
            log.error("Unable to decrypt data", e);
            return null;
        }
        byte[] keyData = deriveSymmetricKey(bA, ed.salt, ITERATIONS, KEY_LENGTH_BITS);
        byte[] iv = Utils.subBytes(bA, 0, IV_LENGTH);
        try {
            return decrypt(iv, keyData, ed.encrypted);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            log.error("Unable to decrypt data", e);
            return null;
        }
    }

    public static byte[] encrypt(byte[] publicKey, String message) {
        try {
            // The text is encoded as UTF-8 before encryption, matching the decoding in
            // decryptString.
            return encrypt(publicKey, message.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Problem encoding text", e);
            return null;
        }
    }

    /**
     * A null from decrypt is passed through; otherwise the bytes are decoded as UTF-8.
     */
    public static String decryptString(byte[] secretKey, byte[] encrypted) {
        byte[] data = decrypt(secretKey, encrypted);
        if (data == null)
            return null;
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("Problem decoding text", e);
            return null;
        }
    }
}
