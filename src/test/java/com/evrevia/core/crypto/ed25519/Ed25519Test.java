/*
 * Checks the ed25519 keys against published vectors. It covers SLIP-0010 hierarchical derivation
 * from a seed through `HDKeyEd25519`, RFC 8032 signing and verification through `KeyEd25519`, and
 * a curve variant that hashes with Keccak-512, whose keys and signatures must differ from plain
 * ed25519. assertNode compares a node's chain code, private key and public key as hex.
 */
package com.evrevia.core.crypto.ed25519;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrevia.core.crypto.Curve;

import org.bitcoinj.crypto.ChildNumber;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class Ed25519Test {

    private static void assertNode(HDKeyEd25519 key, String chainCode, String priv, String pub) {
        assertEquals(chainCode, Hex.toHexString(key.getChainCode()));
        assertEquals(priv, Hex.toHexString(key.getPrivKeyBytes()));
        // SLIP-0010 writes an ed25519 public key with a leading zero byte; getPubKey gives the 32
        // bytes without it.
        assertEquals(pub, "00" + Hex.toHexString(key.getPubKey()));
    }

    /**
     * A hardened child number for index i.
     */
    private static ChildNumber h(int i) {
        return new ChildNumber(i, true);
    }

    /** SLIP-0010 test vector 1 for ed25519: m, m/0H/1H and m/0H/1H/2H/2H/1000000000H. */
    @Test
    public void slip10Vectors() {
        // A 16-byte seed yields the master node, whose path is the root.
        HDKeyEd25519 m = HDKeyEd25519.createMasterKey(Curve.ED25519, Hex.decode("009e604a6e419cd6a010ed980eea3d8a"));
        assertNode(m, "90046a93de5380a72b5e45010748567d5ea02bbf6522f979e05c0d8d8ca9fffb",
                "2b4be7f19ee27bbf30c667b642d5f4aa69fd169872f8fc3059c08ebae2eb19e7",
                "00a4b2856bfec510abab89753fac1ac0e1112364e7d250545963f135f2a33188ed");
        // m/0H/1H is reached by deriving one child at a time, each from its parent's key and chain
        // code.
        HDKeyEd25519 k = m.deriveChildKey(h(0)).deriveChildKey(h(1));
        assertNode(k, "a320425f77d1b5c2505a6b1b27382b37368ee640e3557c315416801243552f14",
                "b1d0bad404bf35da785a64ca1ac54b2617211d2777696fbffaf208f746ae84f2",
                "001932a5270f335bed617d5b935c80aedb1a35bd9fc1e31acafd5372c30f5c1187");
        k = k.deriveChildKey(h(2)).deriveChildKey(h(2)).deriveChildKey(h(1000000000));
        assertNode(k, "68789923a0cac2cd5a29172a475fe9e0fb14cd6adb5ad98a3fa70333e7afa230",
                "8f94d394a8e8fd6b1bc2f3f49f5c47e385281d5c17e65324b0f62483e37e8793",
                "003c24da049451555d51a7014a37337aa4e12d41e485abccfa46b47dfb2af54b7a");
        // The path keeps every hardened step, printed with H, and the child number is the last
        // step.
        assertEquals("M/0H/1H/2H/2H/1000000000H", org.bitcoinj.crypto.HDUtils.formatPath(k.getPath()));
        assertEquals(h(1000000000), k.getChildNumber());
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyHardenedChildren() {
        // An unhardened child must be refused; any seed will do here.
        HDKeyEd25519.createMasterKey(Curve.ED25519, new byte[16]).deriveChildKey(ChildNumber.ONE);
    }

    /** RFC 8032 section 7.1, tests 1 and 2. */
    @Test
    public void rfc8032Signatures() {
        // Each row holds a private key, a public key, a message and a 64-byte signature; the first
        // message is empty, the second a single byte.
        String[][] vectors = {
                {"9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60",
                        "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", "",
                        "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"},
                {"4ccd089b28ff96da9db6c346ec114e0f5b8a319f35aba624da8cf6ed4fb8a6fb",
                        "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c", "72",
                        "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00"},
        };
        for (String[] v : vectors) {
            KeyEd25519 key = KeyEd25519.fromPrivate(Curve.ED25519, Hex.decode(v[0]));
            assertEquals(v[1], Hex.toHexString(key.getPubKey()));
            Ed25519Signature sig = key.sign(Hex.decode(v[2]));
            // Ed25519 signing is deterministic, so the signature must match exactly.
            assertEquals(v[3], sig.toString());
            // A key made from the public key alone can verify, and a message with one extra byte
            // must fail.
            KeyEd25519 verifier = KeyEd25519.fromPublicOnly(Curve.ED25519, key.getPubKey());
            assertTrue(verifier.verify(Hex.decode(v[2]), sig.getBytes()));
            assertFalse(verifier.verify(Hex.decode(v[2] + "00"), sig.getBytes()));
        }
    }

    /** NEM: Keccak-512 in place of SHA-512 (test key of nem-test-vectors; NEM writes private keys reversed). */
    @Test
    public void keccakVariant() {
        byte[] nemHex = Hex.decode("575dbb3062267eff57c970a336ebbc8fbcfe12c5bd3ed7bc11eb0481d7704ced");
        byte[] priv = new byte[32];
        // Reverses the 32 bytes into the order fromPrivate expects.
        for (int i = 0; i < 32; i++) priv[i] = nemHex[31 - i];
        KeyEd25519 key = KeyEd25519.fromPrivate(Curve.ED25519_KECCAK, priv);
        assertEquals("c5f54ba980fcbb657dbaaa42700539b207873e134d2375efeab5f1ab52f87844", Hex.toHexString(key.getPubKey()));

        byte[] message = "transfer".getBytes();
        byte[] sig = key.sign(message).getBytes();
        assertTrue(Ed25519Utils.verify(Curve.ED25519_KECCAK, key.getPubKey(), message, sig));
        // The same signature fails under the plain curve, so the hash in use changes the result.
        assertFalse(Ed25519Utils.verify(Curve.ED25519, key.getPubKey(), message, sig));
        // The static helper derives the same public key as the key object.
        assertArrayEquals(Ed25519Utils.getPublicKey(Curve.ED25519_KECCAK, priv), key.getPubKey());
    }
}
