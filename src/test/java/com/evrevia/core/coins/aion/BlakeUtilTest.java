/*
 * Checks `BlakeUtil.blake256` against two fixed 32-byte digests, one of the empty input and one of
 * the ASCII bytes of abc, so any change to the hash parameters or padding shows up as a mismatch.
 */
package com.evrevia.core.coins.aion;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class BlakeUtilTest {

    @Test
    public void blake2b256KnownAnswers() {
        assertEquals("0e5751c026e543b2e8ab2eb06099daa1d1e5df47778f7787faab45cdf12fe3a8",
                Hex.toHexString(BlakeUtil.blake256(new byte[0])));
        assertEquals("bddd813c634239723171ef3fee98579b94964e3bb1cb3e427262c8c068d52319",
                Hex.toHexString(BlakeUtil.blake256("abc".getBytes(StandardCharsets.US_ASCII))));
    }
}
