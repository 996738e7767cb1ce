/*
 * Checks that `DECrypterElement` derives its key from a password through a scrypt `KeyCrypter`, so
 * equal passwords through the same crypter give equal keys. It also checks that destroy zeroes the
 * held key and makes the element refuse any further use.
 */
package com.evrevia.core.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrevia.core.SecureString;

import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.junit.Test;

import java.util.Arrays;

public class DECrypterElementTest {

    @Test
    public void samePasswordSameKeyAndUnusableAfterDestroy() {
        // A scrypt cost of 1024 keeps each derivation quick; all three elements share this crypter
        // and its parameters.
        KeyCrypterScrypt walletCrypter = new KeyCrypterScrypt(1024);
        DECrypterElement a = new DECrypterElement(walletCrypter).setPassword(new SecureString("secret"));
        DECrypterElement b = new DECrypterElement(walletCrypter).setPassword(new SecureString("secret"));
        DECrypterElement c = new DECrypterElement(walletCrypter).setPassword(new SecureString("other"));
        // A copy, so that the later destroy cannot change the value being compared against.
        byte[] key = a.getKey().getKey().clone();
        assertArrayEquals(key, b.getKey().getKey());
        assertFalse(Arrays.equals(key, c.getKey().getKey()));
        assertSame(walletCrypter, a.getKeyCrypter());

        // a new password gives another key
        b.setPassword(new SecureString("changed"));
        assertFalse(Arrays.equals(key, b.getKey().getKey()));

        // The live array, not a copy, so the zeroing done by destroy shows in it.
        byte[] held = a.getKey().getKey();
        a.destroy();
        assertTrue(a.isDestroyed());
        assertArrayEquals(new byte[held.length], held);
        try {
            a.getKey();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            a.setPassword(new SecureString("secret"));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void newWalletElementMakesItsOwnCrypter() {
        // Given only a password, the element makes its own scrypt crypter, whose deriveKey
        // reproduces the element's key.
        DECrypterElement e = new DECrypterElement(new SecureString("pw"));
        byte[] key = e.getKey().getKey().clone();
        assertTrue(e.getKeyCrypter() instanceof KeyCrypterScrypt);
        // the same password through the crypter it made gives the same key
        assertArrayEquals(key, e.getKeyCrypter().deriveKey("pw").getKey());
        assertFalse(Arrays.equals(key, e.getKeyCrypter().deriveKey("px").getKey()));
    }
}
