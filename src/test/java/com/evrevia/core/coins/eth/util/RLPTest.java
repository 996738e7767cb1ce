/*
 * Checks RLP encoding against known answers. It also checks that decode2 turns a nested encoding
 * back into `RLPList` items whose data equals what was encoded, and that input shorter than its
 * length prefix claims is rejected.
 */
package com.evrevia.core.coins.eth.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

// Known answers from the RLP section of the Ethereum wiki.
public class RLPTest {
    /**
     * 56 bytes, one more than the 55 that a short string prefix can carry.
     */
    private static final String LOREM = "Lorem ipsum dolor sit amet, consectetur adipisicing elit";

    @Test
    public void encodesKnownAnswers() {
        assertEquals("80", Hex.toHexString(RLP.encodeElement(null)));
        // Zero encodes as the empty string, the same as a null element.
        assertEquals("80", Hex.toHexString(RLP.encodeLong(0)));
        assertEquals("0f", Hex.toHexString(RLP.encodeByte((byte) 15)));
        // 1024 is 0x0400, so two bytes follow the prefix 0x80 + 2.
        assertEquals("820400", Hex.toHexString(RLP.encodeLong(1024)));
        assertEquals("c0", Hex.toHexString(RLP.encodeList()));
        // Each word is 0x83 plus three bytes, eight bytes in all under 0xc0 + 8.
        assertEquals("c88363617483646f67", Hex.toHexString(RLP.encodeList(str("cat"), str("dog"))));
        // Long form: 0xb7 + 1 says one length byte follows, and 0x38 is 56.
        assertEquals("b838" + Hex.toHexString(LOREM.getBytes(StandardCharsets.US_ASCII)), Hex.toHexString(str(LOREM)));
        // [ [], [[]], [ [], [[]] ] ]
        byte[] empty = RLP.encodeList();
        assertEquals("c7c0c1c0c3c0c1c0", Hex.toHexString(
                RLP.encodeList(empty, RLP.encodeList(empty), RLP.encodeList(empty, RLP.encodeList(empty)))));
    }

    @Test
    public void decodesNestedListsBack() {
        byte[] inner = RLP.encodeList(RLP.encodeList(), RLP.encodeElement(null), RLP.encodeLong(0x7f));
        byte[] encoded = RLP.encodeList(str("cat"), inner, str(LOREM + LOREM));

        // decode2 wraps the top-level items in a list, so the single encoded list is its only
        // item.
        RLPList top = RLP.decode2(encoded);
        assertEquals(1, top.size());
        RLPList list = (RLPList) top.get(0);
        // A list's data is its whole encoding, prefix included, while a string's data is its
        // payload alone.
        assertArrayEquals(encoded, list.getRLPData());
        assertEquals(3, list.size());
        assertEquals("cat", new String(list.get(0).getRLPData(), StandardCharsets.US_ASCII));
        assertEquals(LOREM + LOREM, new String(list.get(2).getRLPData(), StandardCharsets.US_ASCII));

        RLPList decodedInner = (RLPList) list.get(1);
        assertArrayEquals(inner, decodedInner.getRLPData());
        assertTrue(((RLPList) decodedInner.get(0)).isEmpty());
        // The empty string decodes to null data; 0x7f, being below 0x80, stays a single byte.
        assertNull(decodedInner.get(1).getRLPData());
        assertArrayEquals(new byte[]{0x7f}, decodedInner.get(2).getRLPData());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsTruncatedInput() {
        // The prefix announces eight payload bytes but only seven follow.
        RLP.decode2(Hex.decode("c88363617483646f"));
    }

    private static byte[] str(String s) {
        return RLP.encodeElement(s.getBytes(StandardCharsets.US_ASCII));
    }
}
