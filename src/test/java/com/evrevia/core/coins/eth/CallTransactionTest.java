/*
 * Exercises the ABI code of `CallTransaction` through JSON contract descriptions. An ABI is parsed
 * into a `Contract`, functions are found by name and events by topic. Each `Function` then either
 * encodes call data as a four-byte selector followed by 32-byte words, or decodes words back into
 * a `JSONObject` keyed by input name. The expected hex strings pin the exact encoding, so a change
 * in padding, offsets, number parsing or selector hashing fails here.
 */
package com.evrevia.core.coins.eth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;

public class CallTransactionTest {
    /**
     * One transfer function and one Transfer event with two indexed addresses and an unindexed
     * value; the event has the function's name apart from case.
     */
    private static final String ERC20_ABI = "["
            + "{\"constant\":false,\"inputs\":[{\"name\":\"_to\",\"type\":\"address\"},{\"name\":\"_value\",\"type\":\"uint256\"}],"
            + "\"name\":\"transfer\",\"outputs\":[{\"name\":\"\",\"type\":\"bool\"}],\"type\":\"function\"},"
            + "{\"anonymous\":false,\"inputs\":[{\"indexed\":true,\"name\":\"from\",\"type\":\"address\"},"
            + "{\"indexed\":true,\"name\":\"to\",\"type\":\"address\"},{\"indexed\":false,\"name\":\"value\",\"type\":\"uint256\"}],"
            + "\"name\":\"Transfer\",\"type\":\"event\"}]";
    private static final String TO = "0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed";
    /**
     * The 20-byte address left-padded with twelve zero bytes to one 32-byte word, the form it
     * takes both in call data and in a log topic.
     */
    private static final String TO_WORD = "0000000000000000000000005aaeb6053f3e94c9b9a09f33669435e7ef1beaed";
    private static final String FROM_WORD = "000000000000000000000000fb6916095ca1df60bb79ce92ce3ea74c37c5d359";
    /**
     * 1000000 is 0xf4240, right-aligned in one word.
     */
    private static final String AMOUNT_WORD = "00000000000000000000000000000000000000000000000000000000000f4240";

    @Test
    public void encodesAnErc20Transfer() {
        CallTransaction.Contract contract = new CallTransaction.Contract(ERC20_ABI);
        CallTransaction.Function transfer = contract.getByName("transfer");
        // as AppTransaction passes them: the address and a decimal amount as strings
        Transaction tx = CallTransaction.createCallTransaction(0, 1, 1000000,
                "dac17f958d2ee523a2206206994597c13d831ec7", 0, transfer, TO, "1000000");
        // a9059cbb is the selector of transfer(address,uint256); the two string arguments must be
        // parsed into an address word and an unsigned integer word.
        assertEquals("a9059cbb" + TO_WORD + AMOUNT_WORD, Hex.toHexString(tx.getData()));
        // The event's name finds nothing, so name lookup is case-sensitive and does not return
        // events.
        assertNull(contract.getByName("Transfer"));
    }

    @Test
    public void decodesATransferLog() {
        CallTransaction.Contract contract = new CallTransaction.Contract(ERC20_ABI);
        // The topic is the hash of the event signature and resolves to the Transfer event.
        CallTransaction.Function event =
                contract.getByTopic("0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef");
        assertEquals("Transfer", event.name);
        // the indexed topics, then the data
        JSONObject log = event.resultToJSON("0x" + FROM_WORD + TO_WORD + AMOUNT_WORD, event.inputs);
        // Indexed addresses come back with a 0x prefix, taken from the last 20 bytes of their
        // words, and the uint256 value as a decimal string.
        assertEquals("0xfb6916095ca1df60bb79ce92ce3ea74c37c5d359", log.getString("from"));
        assertEquals(TO, log.getString("to"));
        assertEquals("1000000", log.getString("value"));
        // A topic with no matching event in this ABI yields null rather than an exception.
        assertNull(contract.getByTopic("0x8c5be1e5ebec7d5bd14f71427d1e84f3dd0314c0f7b2291e5b200ac8c7c3b925"));
    }

    // The sam(bytes,bool,uint256[]) example of the Solidity ABI specification
    @Test
    public void encodesAndDecodesDynamicTypes() {
        CallTransaction.Function sam = new CallTransaction.Contract("[{\"type\":\"function\",\"name\":\"sam\","
                + "\"inputs\":[{\"name\":\"b\",\"type\":\"bytes\"},{\"name\":\"ok\",\"type\":\"bool\"},"
                + "{\"name\":\"xs\",\"type\":\"uint[]\"}]}]").getByName("sam");
        // Three head words: offset 0x60 (96, just past the head) to the bytes, the bool as 1, and
        // offset 0xa0 (160, past the bytes' length word and its one padded data word) to the
        // array; then the bytes' length 4 and data, then the array's length 3 and its elements.
        String args = "0000000000000000000000000000000000000000000000000000000000000060"
                + "0000000000000000000000000000000000000000000000000000000000000001"
                + "00000000000000000000000000000000000000000000000000000000000000a0"
                + "0000000000000000000000000000000000000000000000000000000000000004"
                + "6461766500000000000000000000000000000000000000000000000000000000"
                + "0000000000000000000000000000000000000000000000000000000000000003"
                + "0000000000000000000000000000000000000000000000000000000000000001"
                + "0000000000000000000000000000000000000000000000000000000000000002"
                + "0000000000000000000000000000000000000000000000000000000000000003";
        // The declared type uint[] must be hashed as uint256[] for this selector to match; the 0x
        // hex string becomes dynamic bytes and the List becomes an array.
        assertEquals("a5643bf2" + args,
                Hex.toHexString(sam.encode("0x64617665", true, Arrays.asList(1, 2, 3))));

        JSONObject decoded = sam.resultToJSON(args, sam.inputs);
        assertEquals("0x64617665", decoded.getString("b"));
        assertEquals(true, decoded.getBoolean("ok"));
        // Array elements decode as decimal strings, not numbers.
        assertEquals("[\"1\",\"2\",\"3\"]", decoded.getJSONArray("xs").toString());
    }

    @Test
    public void rejectsWrongArgumentsAndShortData() {
        CallTransaction.Function transfer = new CallTransaction.Contract(ERC20_ABI).getByName("transfer");
        // Too few arguments for the two inputs.
        assertThrows(IllegalArgumentException.class, () -> transfer.encode(TO));
        // A negative amount cannot be a uint256.
        assertThrows(IllegalArgumentException.class, () -> transfer.encode(TO, "-1"));
        // One word is shorter than the two words the inputs need.
        assertThrows(IllegalArgumentException.class, () -> transfer.resultToJSON(TO_WORD, transfer.inputs));
    }
}
