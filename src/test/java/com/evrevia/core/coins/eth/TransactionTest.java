/*
 * Checks the EIP-155 handling of `Transaction` against the specification's example: first the
 * unsigned encoding and the hash that gets signed, then the signed encoding and its hash after
 * signing with the given key.
 */
package com.evrevia.core.coins.eth;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class TransactionTest {

    // The example of EIP-155: nonce 9, 20 gwei, gas 21000, 1 ether to 0x3535…35, chain 1, key 0x4646…46
    @Test
    public void signsTheEip155Example() {
        Transaction tx = new Transaction(BigInteger.valueOf(9), BigInteger.valueOf(20_000_000_000L),
                BigInteger.valueOf(21000), "0x3535353535353535353535353535353535353535",
                new BigInteger("1000000000000000000"), null, 1L);
        // Before signing, the nine-item list ends with the chain id 1 and two empty items (018080)
        // in place of v, r and s.
        assertEquals("ec098504a817c800825208943535353535353535353535353535353535353535880de0b6b3a764000080018080",
                Hex.toHexString(tx.getEncoded()));
        assertEquals("daf5a779ae972f972197303d7b574746c7ef83eadac0f2791ad23db92e4c8e53",
                Hex.toHexString(tx.getRawHash()));

        tx.sign(Hex.decode("4646464646464646464646464646464646464646464646464646464646464646"));
        // Signing replaces them: v is 0x25 = 37 = 1 * 2 + 35 with recovery id 0, followed by the
        // 32-byte r and s.
        assertEquals("f86c098504a817c800825208943535353535353535353535353535353535353535880de0b6b3a7640000"
                        + "8025a028ef61340bd939bc2195fe537567866003e1a15d3c71ff63e1590620aa636276"
                        + "a067cbe9d8997f761aecb703304b3800ccf555c9f3dc64214b297fb1966a3b6d83",
                Hex.toHexString(tx.getEncoded()));
        assertEquals("33469b22e9f636356c4160a87eb19df52b7412e8eac32a4a55ffe88ea8350788",
                Hex.toHexString(tx.getHash()));
    }
}
