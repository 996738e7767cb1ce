/*
 * Round-trips a string through ECIES: encrypted to the public key of a random scalar, it decrypts
 * only with that scalar, not with another random one. encrypt returns null for a key that is not a
 * curve point.
 */
package com.evrevia.core.wallet.families.cryptonote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ECIESTest {

    @Test
    public void decryptsWithTheSecretKeyOnly() {
        byte[] secret = Crypto.random_scalar();
        byte[] encrypted = ECIES.encrypt(Crypto.secret_key_to_public_key(secret), "{\"tx_keys\":[]}");
        assertEquals("{\"tx_keys\":[]}", ECIES.decryptString(secret, encrypted));
        assertNotEquals("{\"tx_keys\":[]}", ECIES.decryptString(Crypto.random_scalar(), encrypted));
    }

    @Test
    public void refusesAKeyThatIsNotAPoint() {
        assertNull(ECIES.encrypt(Utils.toByteArray("c2cb3cf3840aa9893e00ec77093d3d44dba7da840b51c48462072d58d8efd183"), "x"));
    }
}
