/*
 * Checks EIP-712 typed-data hashing on the specification's Mail example. The JSON text is parsed
 * into TypedData, and the test compares the type encoding and the signing hash with the published
 * values. It then recovers the signer of the published signature from that hash, and checks that
 * JSON with every "0x" stripped yields the same hash.
 */
package com.evrevia.core.wallet.families.ethereum.eip712;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.util.Arrays;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class TypedDataTest {
    /** The "Mail" example of the EIP-712 specification. */
    public static final String MAIL = "{\"types\":{"
            + "\"EIP712Domain\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"version\",\"type\":\"string\"},"
            + "{\"name\":\"chainId\",\"type\":\"uint256\"},{\"name\":\"verifyingContract\",\"type\":\"address\"}],"
            + "\"Person\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"wallet\",\"type\":\"address\"}],"
            + "\"Mail\":[{\"name\":\"from\",\"type\":\"Person\"},{\"name\":\"to\",\"type\":\"Person\"},"
            + "{\"name\":\"contents\",\"type\":\"string\"}]},"
            + "\"primaryType\":\"Mail\",\"domain\":{\"name\":\"Ether Mail\",\"version\":\"1\",\"chainId\":1,"
            + "\"verifyingContract\":\"0xCcCCccccCCCCcCCCCCCcCcCccCcCCCcCcccccccC\"},"
            + "\"message\":{\"from\":{\"name\":\"Cow\",\"wallet\":\"0xCD2a3d9F938E13CD947Ec05AbC7FE734Df8DD826\"},"
            + "\"to\":{\"name\":\"Bob\",\"wallet\":\"0xbBbBBBBbbBBBbbbBbbBbbbbBBbBbbbbBbBbbBBbB\"},"
            + "\"contents\":\"Hello, Bob!\"}}";

    @Test
    public void mailExampleHashesAndRecoversAsPublished() throws Exception {
        // Jackson binds the whole document (types, primaryType, domain, message) straight into
        // TypedData.
        TypedData mail = new ObjectMapper().readValue(MAIL, TypedData.class);
        // The primary type's fields come first, followed by each struct type it references, Person
        // here, appended once.
        assertEquals("Mail(Person from,Person to,string contents)Person(string name,address wallet)",
                mail.encodeType("Mail"));
        // The 32-byte digest that the published signature was made over.
        byte[] hash = mail.hashToSign();
        assertEquals("be609aee343fb3c4b28e1df9e632fca64fcfaede20f02e86244efddf30957bd2", Hex.toHexString(hash));

        // The published signature (v 28) by keccak256("cow") recovers to the published address
        ECKey.ECDSASignature signature = new ECKey.ECDSASignature(
                new BigInteger("4355c47d63924e8a72e509b65029052eb6c299d53a04e167c5775fd466751c9d", 16),
                new BigInteger("07299936d304c153f6443dfa05f40ff007d72911b6f72307f996231605b91562", 16));
        // 28 - 27 gives recovery id 1. Passing false asks for an uncompressed key: 65 bytes whose
        // first byte is a format prefix, which the next statement drops before hashing the 64
        // coordinate bytes.
        byte[] pub = ECKey.recoverFromSignature(28 - 27, signature, Sha256Hash.wrap(hash), false).getPubKey();
        // The hash of the key is compared as 40 hex characters, a 20-byte address, in lower case.
        assertEquals("cd2a3d9f938e13cd947ec05abc7fe734df8dd826",
                Hex.toHexString(HashUtil.sha3omit12(Arrays.copyOfRange(pub, 1, pub.length))));

        // DAppBrowser hands the data over with every "0x" removed: the hash stays the same
        assertArrayEquals(hash, new ObjectMapper().readValue(MAIL.replace("0x", ""), TypedData.class).hashToSign());
    }
}
