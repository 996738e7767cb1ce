package com.evrevia.core.coins.eth.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class HashUtilTest {

    @Test
    public void keccak256KnownAnswers() {
        // Keccak-256, not FIPS SHA3-256 (which gives a7ffc6f8... for the empty input)
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
                Hex.toHexString(HashUtil.sha3(new byte[0])));
        assertEquals("4e03657aea45a94fc7d47ba826c8d667c0d1e6e33a64a036ec44f58fa12d6c45",
                Hex.toHexString(HashUtil.sha3("abc".getBytes(StandardCharsets.US_ASCII))));
    }

    /**
     * The input is the 64-byte uncompressed key, X then Y, with no 04 prefix. The address is the
     * last 20 of the 32 hash bytes, after the first 12 are dropped.
     */
    @Test
    public void sha3omit12GivesTheEthereumAddressOfAPublicKey() {
        // private key 1: its public key is the secp256k1 generator point G
        byte[] g = Hex.decode("79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
                + "483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8");
        assertEquals("7e5f4552091a69125d5dfcb7b8c2659029395bdf", Hex.toHexString(HashUtil.sha3omit12(g)));
    }
}
