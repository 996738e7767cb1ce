/*
 * Checks the CryptoNote key and point primitives of Crypto and sc_ops against fixed input and
 * output vectors. Each test calls the static methods directly and compares the result bytes, or
 * the null or exception they give for bad input. The tests share no state, so they can run in any
 * order. pointOperationsAgree and commitmentsUseMoneroH do not rely on stored outputs: they check
 * that different operations give the same point.
 */
package com.evrevia.core.wallet.families.cryptonote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.whispersystems.curve25519.java.ge_p2;
import org.whispersystems.curve25519.java.ge_tobytes;

/** Vectors from Monero's tests/crypto/tests.txt. */
public class CryptoTest {

    /**
     * Shorthand that turns a hex vector into bytes through Utils.toByteArray, so each vector can
     * be written as it appears in the table.
     */
    private static byte[] b(String hex) {
        return Utils.toByteArray(hex);
    }

    /**
     * generate_key_derivation returns the derivation bytes, or null when it cannot derive.
     */
    @Test
    public void generateKeyDerivation() {
        assertArrayEquals(b("4e0bd2c41325a1b89a9f7413d4d05e0a5a4936f241dccc3c7d0c539ffe00ef67"),
                Crypto.generate_key_derivation(
                        new PublicKey(b("fdfd97d2ea9f1c25df773ff2c973d885653a3ee643157eb0ae2b6dd98f0b6984")),
                        new SecretKey(b("eb2543045002e20cecca1f1c4880a7af90f6f6e48650e19f21f97277934c0b81"))));
        // The third call uses a public key that does not decode to a curve point, so it must
        // return null rather than throw.
        assertArrayEquals(b("72903ec8f9919dfcec6efb5535490527b573b3d77f9890386d373c02bf368934"),
                Crypto.generate_key_derivation(
                        new PublicKey(b("1ebf8c3c296bb91708b09d9a8e0639ccfd72556976419c7dc7e6dfd7599218b9")),
                        new SecretKey(b("e495cfbcb575a91a38a6c32df9226c02812f435c79f55504f9b26f273c5ffac5"))));
        // not a point
        assertNull(Crypto.generate_key_derivation(
                new PublicKey(b("d875a37d7ffe687d74dcbcfb1d7b48812c49505e322a43568605b2219a8047b2")),
                new SecretKey(b("869099ea9b8b7def99f1d13ceff81dc84d4272930a193e4188aac0ce2919f576"))));
    }

    /**
     * derive_public_key takes the derivation, an output index and a base public key; the index is
     * hashed with the derivation as a varint.
     */
    @Test
    public void derivePublicKey() {
        // Index 1 fits one varint byte.
        assertArrayEquals(b("52e0a76a5785d12737dba717fd6c90e0e7d7a1a6c758543758abe578793c7a52"),
                Crypto.derive_public_key(b("13bb0039172efee53059c7a973dc5f6f3c0a07611ebb0f5609cd833d5d25846c"), 1,
                        new PublicKey(b("5ca5429e836cd4172b7427ca8dc639f39c299f1b8e0d00f9d3f9a5bb2e49251a"))));
        // a two-byte varint index
        assertArrayEquals(b("dc9700bfa55175403c5c2db22d2685252504e4379e4fc169fe52e1bb8b65e869"),
                Crypto.derive_public_key(b("b7884ba954056a2c33f2da970e4b14de9a9fee254d569e34c68c43a1835234c1"), 771,
                        new PublicKey(b("fd90bc87b73dfcc94ddd5e1b5090ee6537b4ccbe1fade2b542d9073f980a1db4"))));
        // This input pair fails, and the failure shows as a null result, not an exception.
        assertNull(Crypto.derive_public_key(b("08a13acd109cc08e6a825cc6d50b5d9c56c41540f677a2323dad18931e93cc10"), 10,
                new PublicKey(b("a6482d5a66612a7d977d0f472e51e6ec30333b21d6bacfdbfa63be9d23d0baea"))));
    }

    /**
     * derive_secret_key uses the same index hashing as derive_public_key, but returns a scalar.
     */
    @Test
    public void deriveSecretKey() {
        // Index 66 is below 128, so it is one varint byte.
        assertArrayEquals(b("55297d64b0c0556d5583ce0e30c2024ccce90c93d16bdeb4e40fce7afff87803"),
                Crypto.derive_secret_key(b("0fc34441984ec148f460793d4d4045be1b58287f0dcfb96253e4ee43a0010bdd"), 66,
                        b("5619c62aa4ad787274b1071598b6ecacf4f9dacca2fd11b0c80741b744400500")));
        // Index 62075 lies between 16384 and 2097151, so it needs a three-byte varint. This covers
        // the multi-byte path a third time.
        assertArrayEquals(b("6bad669f91c2df065ee93b446b2db9d3582960ff804096ef76be64febda5450e"),
                Crypto.derive_secret_key(b("df2009e60a19dda5e2187aba964aa37db4a85b699563ee153035975835f91ccf"), 62075,
                        b("04a4ca22d78a0e746c9e58e785da9635664cfdccf4b1e87537b359f656dff403")));
    }

    @Test
    public void hashToPoint() {
        // one vector per branch of the map, each with the top bit of the input set
        String[][] vectors = {
                {"d7a3cb05a3846008cda1755b6d2f0d3b4ba3e2d1fddd098670d86ac58b4a6da4", "bdfdf6e21eaaa082618d408e8c2da5485e5de7568dfb7908ff8399b056a8f709"},
                {"3f287e7e6cf6ef2ed9a8c7361e4ec96535f0df208ddee9a57ffb94d4afb94a93", "e462eea6e7d404b0f1219076e3433c742a1641dbcc9146362c27d152c6175410"},
                {"5c380f98794ab7a9be7c2d3259b92772125ce93527be6a76210631fdd8001498", "31a1feb4986d42e2137ae061ea031838d24fa523234954cf8860bcd42421ae94"},
                {"646022adcfd8365bd5d3394c622d5936678e1a335e7113a8a4a98d045ec0acac", "c653e3c8359b3f60c2d8c50f9869ea5de459908321696e228b2aefbf397445a2"},
        };
        // Each pair is an input field element and the encoding of the point it maps to.
        for (String[] v : vectors) {
            // A fresh ge_p2 for each vector, so no coordinates carry over from the previous
            // vector.
            ge_p2 point = new ge_p2();
            // The vartime map writes its result into the point passed in, not into a return value.
            sc_ops.ge_fromfe_frombytes_vartime(point, b(v[0]));
            byte[] res = new byte[32];
            ge_tobytes.ge_tobytes(res, point);
            // The input hex is the assertion message, so a failure names the vector that broke.
            assertEquals(v[0], v[1], Utils.toHex(res));
        }
    }

    /**
     * The key image from a key pair, checked on two independent vectors.
     */
    @Test
    public void generateKeyImage() {
        assertArrayEquals(b("a637203ec41eab772532d30420eac80612fce8e44f1758bc7e2cb1bdda815887"),
                Crypto.generate_key_image(b("e46b60ebfe610b8ba761032018471e5719bb77ea1cd945475c4a4abe7224bfd0"),
                        b("981d477fb18897fa1f784c89721a9d600bf283f06b89cb018a077f41dcefef0f")));
        assertArrayEquals(b("03ec63d7f1b722f551840b2725c76620fa457c805cbbf2ee941a6bf4cfb6d06c"),
                Crypto.generate_key_image(b("8661153f5f856b46f83e9e225777656cd95584ab16396fa03749ec64e957283b"),
                        b("156d7f2e20899371404b87d612c3587ffe9fba294bafbbc99bb1695e3275230e")));
    }

    @Test
    public void publicKeysAndChecks() {
        // The public key is the base-point multiple of this secret.
        assertArrayEquals(b("d764c19d6c14280315d81eb8f2fc777582941047918f52f8dcef8225e9c92c52"),
                Crypto.secret_key_to_public_key(b("b2fb8aae2105573c4a8b701762a79a3b1e0f400130ff56f3c4face9f40511aa3")));
        // not a canonical scalar
        assertNull(Crypto.secret_key_to_public_key(b("6789bdd3243bc16facd73739e125bee327f714faf6f1e0154dbab6571e3375c0")));
        // sc_check gives -1 for a scalar that is not reduced below the group order.
        assertEquals(-1, sc_ops.sc_check(b("18fd66f7a0874de792f12a1b2add7d294100ea454537ae5794d0abc91dbf098a")));
        // hash_to_scalar takes input of any length. This one is 27 bytes (54 hex digits), not 32.
        assertArrayEquals(b("7d0b25809fc4032a81dd5b0f721a2b21f7f68157c834374f580876f5d91f7409"),
                Crypto.hash_to_scalar(b("59d28aeade98016722948bf596af0b7deb5dd641f1aa2a906bd4e1")));
        // check_key tells whether 32 bytes decode to a valid point. The false case reappears in
        // pointOperationsAgree and ECIESTest.
        assertTrue(Crypto.check_key(b("bd85a61bae0c101d826cbed54b1290f941d26e70607a07fc6f0ad611eb8f70a6")));
        assertFalse(Crypto.check_key(b("c2cb3cf3840aa9893e00ec77093d3d44dba7da840b51c48462072d58d8efd183")));
        // y = p, a non-canonical encoding of y = 0
        assertFalse(Crypto.check_key(b("edffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f")));
    }

    /**
     * The point arithmetic has to agree with itself, with no stored results.
     */
    @Test
    public void pointOperationsAgree() {
        // The same scalar as the secret key above.
        byte[] a = b("b2fb8aae2105573c4a8b701762a79a3b1e0f400130ff56f3c4face9f40511aa3");
        byte[] c = b("f264699c939208870fecebc013b773b793dd18ea39dbe1cb712a19a692fdb000");
        byte[] sum = new byte[32];
        // The scalar sum is reduced mod the group order, so (a + c)·G must equal a·G + c·G.
        sc_ops.sc_add(sum, a, c);
        assertArrayEquals(Crypto.scalarmultBase(sum), Crypto.addKeys(Crypto.scalarmultBase(a), Crypto.scalarmultBase(c)));
        // Diffie–Hellman symmetry: c·(a·G) equals a·(c·G).
        assertArrayEquals(Crypto.scalarmultKey(Crypto.scalarmultBase(a), c), Crypto.scalarmultKey(Crypto.scalarmultBase(c), a));
        // A key that check_key rejects makes scalarmultKey throw RingCtError rather than return a
        // result.
        assertThrows(Error.RingCtError.class,
                () -> Crypto.scalarmultKey(b("c2cb3cf3840aa9893e00ec77093d3d44dba7da840b51c48462072d58d8efd183"), a));
    }

    /** The amounts' generator H is 8 times the point whose encoding is Keccak(G), as Monero defines it. */
    @Test
    public void commitmentsUseMoneroH() {
        // Scalars are little-endian, so byte 0 alone gives the value 1, and later the value 8.
        byte[] one = new byte[32];
        one[0] = 1;
        byte[] eight = new byte[32];
        eight[0] = 8;
        // commit(1, zero mask) is 1·H + 0·G, which is H itself. The left side builds H
        // independently as 8 times the hash of G's encoding, read as a point.
        assertArrayEquals(Crypto.scalarmultKey(Crypto.cn_fast_hash(Crypto.scalarmultBase(one)), eight),
                Crypto.commit(1, new byte[32]));
    }
}
