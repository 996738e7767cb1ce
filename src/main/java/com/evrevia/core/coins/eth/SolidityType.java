/*
 * Encodes and decodes values in the Ethereum contract ABI layout, which is built from 32-byte
 * words. getType parses a type name into one of the nested type classes, and each class turns one
 * value into words and reads it back from an offset. encodeTuple and decodeTuple lay several
 * values out as all the heads followed by the tails. A dynamic type puts only an offset word in
 * its head. ArrayType reuses the tuple routines for its elements, so nested arrays recurse through
 * them.
 */
package com.evrevia.core.coins.eth;

import com.evrevia.core.coins.eth.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The Solidity ABI types that contract calls and events carry: (u)int&lt;M&gt;, address, bool, bytes&lt;M&gt;,
 * bytes, string and arrays of them. Values decode to BigInteger, "0x" address String, Boolean, byte[],
 * String and Object[].
 */
public abstract class SolidityType {
    /**
     * The ABI slot size. Every static scalar, every length and every head offset takes exactly one
     * word.
     */
    private static final int WORD = 32;

    private final String mName;

    SolidityType(String name) {
        mName = name;
    }

    public static SolidityType getType(String typeName) {
        // The array suffix is checked first, so "uint256[2]" is not taken for an int and "bytes[]"
        // is not taken for bytes.
        if (typeName.endsWith("]")) {
            return new ArrayType(typeName);
        }
        // Exact names come before the prefix checks. Without this, "bytes" would reach BytesNType,
        // and parsing the empty suffix would throw NumberFormatException.
        switch (typeName) {
            case "bool": return new BoolType();
            case "address": return new AddressType();
            case "string": return new StringType();
            case "bytes": return new BytesType("bytes");
        }
        // Any other "bytes…" name is treated as bytesN. A suffix that is not a number makes the
        // BytesNType constructor throw NumberFormatException.
        if (typeName.startsWith("bytes")) {
            return new BytesNType(typeName);
        }
        // Both checks are needed, because "uint8" does not start with "int".
        if (typeName.startsWith("uint") || typeName.startsWith("int")) {
            return new IntType(typeName);
        }
        throw new IllegalArgumentException("Unsupported Solidity type: " + typeName);
    }

    /** The name in function signatures, e.g. uint256 for uint. */
    public String getCanonicalName() {
        return mName;
    }

    public boolean isDynamicType() {
        return false;
    }

    /** The bytes the value takes in the head of a tuple: one word (the offset) for a dynamic type. */
    public int getFixedSize() {
        return WORD;
    }

    /** The value's encoding; for a dynamic type, the part that goes to the tail. */
    public abstract byte[] encode(Object value);

    /** The value whose encoding starts at offset. */
    public abstract Object decode(byte[] encoded, int offset);

    /** Heads of all the values, then the tails of the dynamic ones. */
    static byte[] encodeTuple(SolidityType[] types, Object[] values) {
        if (types.length != values.length) {
            throw new IllegalArgumentException("Expected " + types.length + " values, got " + values.length);
        }
        int headSize = 0;
        for (SolidityType type : types) {
            headSize += type.getFixedSize();
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        for (int i = 0; i < types.length; i++) {
            byte[] encoded = types[i].encode(values[i]);
            if (types[i].isDynamicType()) {
                head.writeBytes(IntType.encodeWord(BigInteger.valueOf(headSize + tail.size())));
                tail.writeBytes(encoded);
            } else {
                head.writeBytes(encoded);
            }
        }
        head.writeBytes(tail.toByteArray());
        return head.toByteArray();
    }

    /**
     * The offset words in the heads count from the start of the tuple, not from the head being
     * read. That is why dynamic values are read at offset plus the stored value, while pos walks
     * the heads by getFixedSize.
     */
    static Object[] decodeTuple(SolidityType[] types, byte[] encoded, int offset) {
        Object[] values = new Object[types.length];
        int pos = offset;
        for (int i = 0; i < types.length; i++) {
            if (types[i].isDynamicType()) {
                // The offset word must fit an int, or decodeInt throws ArithmeticException.
                values[i] = types[i].decode(encoded, offset + decodeInt(encoded, pos));
            } else {
                values[i] = types[i].decode(encoded, pos);
            }
            // A static array inlines all its elements in the head, so pos advances by its full
            // size rather than by one word.
            pos += types[i].getFixedSize();
        }
        return values;
    }

    static byte[] word(byte[] encoded, int offset) {
        return slice(encoded, offset, WORD);
    }

    private static byte[] slice(byte[] encoded, int offset, int length) {
        // Short or truncated input fails here with IllegalArgumentException instead of an index
        // error from the array copy.
        if (offset < 0 || length < 0 || offset + length > encoded.length) {
            throw new IllegalArgumentException("ABI data too short: need " + length + " bytes at " + offset
                    + " of " + encoded.length);
        }
        return Arrays.copyOfRange(encoded, offset, offset + length);
    }

    private static int decodeInt(byte[] encoded, int offset) {
        // The word is read as unsigned, so a value above Integer.MAX_VALUE throws
        // ArithmeticException rather than wrapping to a negative int.
        return new BigInteger(1, word(encoded, offset)).intValueExact();
    }

    private static byte[] toBytes(Object value) {
        // A byte[] is used as is. Anything else is hex read through its toString, with an optional
        // "0x", and an odd length gets a leading zero nibble, so "0xabc" gives 0a bc.
        return value instanceof byte[] ? (byte[]) value : ByteUtil.fromHexString(value.toString());
    }

    /** uint&lt;M&gt; and int&lt;M&gt;: Numbers, decimal Strings or "0x" hex Strings. */
    static class IntType extends SolidityType {
        private final boolean mSigned;
        private final int mBits;

        IntType(String name) {
            super(canonical(name));
            // Signedness comes only from a leading "u" in the name.
            mSigned = !name.startsWith("u");
            // Skips "int" or "uint" in the canonical name, so a bare "uint" has already become
            // "uint256" and yields 256.
            String bits = getCanonicalName().substring(mSigned ? 3 : 4);
            mBits = Integer.parseInt(bits);
        }

        private static String canonical(String name) {
            return name.equals("uint") || name.equals("int") ? name + "256" : name;
        }

        @Override
        public byte[] encode(Object value) {
            BigInteger number = toBigInteger(value);
            // bitLength leaves out the sign bit. For int8 the limit is 7 bits, which allows -128
            // to 127 and rejects 128 (8 bits). For uint8 the limit is 8 bits, which allows 255 and
            // rejects 256.
            if ((!mSigned && number.signum() < 0) || number.bitLength() > (mSigned ? mBits - 1 : mBits)) {
                throw new IllegalArgumentException(number + " does not fit " + getCanonicalName());
            }
            return encodeWord(number);
        }

        private static BigInteger toBigInteger(Object value) {
            if (value instanceof BigInteger) {
                return (BigInteger) value;
            }
            String text = value.toString();
            // Only a lowercase "0x" prefix selects hex.
            if (text.startsWith("0x")) {
                return new BigInteger(text.substring(2), 16);
            }
            // Decimal text goes through BigDecimal, so "1e3" gives 1000, while "1.5" throws
            // ArithmeticException from toBigIntegerExact.
            return new BigDecimal(text).toBigIntegerExact();
        }

        /** 32 bytes of two's complement. */
        static byte[] encodeWord(BigInteger number) {
            byte[] word = new byte[WORD];
            // Negative numbers are sign-extended with 0xff bytes, so -1 becomes 32 bytes of ff.
            Arrays.fill(word, number.signum() < 0 ? (byte) 0xff : 0);
            byte[] raw = number.toByteArray();
            // toByteArray may add a leading 00 sign byte. A full 256-bit unsigned value gives 33
            // bytes, and only the low 32 are copied, right-aligned.
            int length = Math.min(raw.length, WORD);
            System.arraycopy(raw, raw.length - length, word, WORD - length, length);
            return word;
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            byte[] word = word(encoded, offset);
            // The whole word is read as two's complement for signed types and as a magnitude for
            // unsigned types.
            return mSigned ? new BigInteger(word) : new BigInteger(1, word);
        }
    }

    /** 20 bytes, given as hex (with or without "0x") or byte[]. */
    static class AddressType extends SolidityType {
        AddressType() {
            super("address");
        }

        @Override
        public byte[] encode(Object value) {
            byte[] address = toBytes(value);
            // The hex must decode to exactly 20 bytes. A 19-byte value is rejected rather than
            // padded.
            if (address.length != 20) {
                throw new IllegalArgumentException("Not a 20-byte address: " + value);
            }
            // Passing through an unsigned BigInteger drops leading zero bytes. encodeWord's zero
            // fill restores them, leaving the address in the last 20 bytes.
            return IntType.encodeWord(new BigInteger(1, address));
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            // The address is the last 20 bytes of the word; the 12 leading padding bytes are
            // skipped.
            return "0x" + ByteUtil.toHexString(Arrays.copyOfRange(word(encoded, offset), 12, WORD));
        }
    }

    static class BoolType extends SolidityType {
        BoolType() {
            super("bool");
        }

        @Override
        public byte[] encode(Object value) {
            // For a String, only "true" in any case gives true. Any other object is cast to
            // Boolean.
            boolean bool = value instanceof String ? Boolean.parseBoolean((String) value) : (Boolean) value;
            return IntType.encodeWord(bool ? BigInteger.ONE : BigInteger.ZERO);
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            // Any nonzero word decodes as true, not only 1.
            return new BigInteger(1, word(encoded, offset)).signum() != 0;
        }
    }

    /** bytes1 … bytes32, left-aligned in one word. */
    static class BytesNType extends SolidityType {
        private final int mSize;

        BytesNType(String name) {
            super(name);
            // The size is the number after "bytes", so bytes32 gives 32. This constructor does not
            // check the range.
            mSize = Integer.parseInt(name.substring(5));
        }

        @Override
        public byte[] encode(Object value) {
            byte[] bytes = toBytes(value);
            // Shorter input is allowed. copyOf pads zeros on the right, so bytes4 0x12345678
            // becomes 12 34 56 78 followed by 28 zero bytes.
            if (bytes.length > mSize) {
                throw new IllegalArgumentException(bytes.length + " bytes do not fit " + getCanonicalName());
            }
            return Arrays.copyOf(bytes, WORD);
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            // Only the first mSize bytes of the word are returned; the padding is dropped.
            return slice(encoded, offset, mSize);
        }
    }

    /** Dynamic bytes: the length, then the data padded to whole words. */
    static class BytesType extends SolidityType {
        BytesType(String name) {
            super(name);
        }

        @Override
        public boolean isDynamicType() {
            return true;
        }

        @Override
        public byte[] encode(Object value) {
            byte[] bytes = toBytes(value);
            // The array holds the length word plus the data rounded up to whole words. For 33
            // bytes that is 32 + 64 = 96 bytes, and for 0 bytes just the 32-byte length word.
            // copyOf zero-fills the padding.
            byte[] encoded = Arrays.copyOf(IntType.encodeWord(BigInteger.valueOf(bytes.length)),
                    WORD + (bytes.length + WORD - 1) / WORD * WORD);
            System.arraycopy(bytes, 0, encoded, WORD, bytes.length);
            return encoded;
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            // The length word sits at offset and the data follows it. slice checks that the
            // claimed length is really there.
            return slice(encoded, offset + WORD, decodeInt(encoded, offset));
        }
    }

    /** UTF-8 text, encoded as bytes. */
    static class StringType extends BytesType {
        StringType() {
            super("string");
        }

        @Override
        public byte[] encode(Object value) {
            // The UTF-8 bytes go to BytesType as a byte[], so toBytes uses them as they are
            // instead of reading them as hex.
            return super.encode(value.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            return new String((byte[]) super.decode(encoded, offset), StandardCharsets.UTF_8);
        }
    }

    /** T[k] and T[]: values as Object[] or List; T[] starts with its length. */
    static class ArrayType extends SolidityType {
        private final SolidityType mElementType;
        private final int mSize;

        ArrayType(String name) {
            // Splitting at the last '[' makes the outermost dimension the array. "uint256[2][]" is
            // a dynamic array of uint256[2], and the element type is built recursively through
            // getType.
            this(getType(name.substring(0, name.lastIndexOf('['))),
                    name.substring(name.lastIndexOf('[') + 1, name.length() - 1));
        }

        private ArrayType(SolidityType elementType, String size) {
            // The name is rebuilt from the element's canonical name, so "uint[]" becomes
            // "uint256[]".
            super(elementType.getCanonicalName() + "[" + size + "]");
            mElementType = elementType;
            // -1 marks T[] with no fixed length.
            mSize = size.isEmpty() ? -1 : Integer.parseInt(size);
        }

        @Override
        public boolean isDynamicType() {
            return mSize < 0 || mElementType.isDynamicType();
        }

        @Override
        public int getFixedSize() {
            // A static array of static elements sits inline in the head. uint256[3] takes 96
            // bytes.
            return isDynamicType() ? WORD : mSize * mElementType.getFixedSize();
        }

        private SolidityType[] elementTypes(int count) {
            SolidityType[] types = new SolidityType[count];
            Arrays.fill(types, mElementType);
            return types;
        }

        @Override
        public byte[] encode(Object value) {
            // Only a List or an Object[] is accepted. Any other value fails the cast.
            Object[] values = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
            if (mSize >= 0 && values.length != mSize) {
                throw new IllegalArgumentException(values.length + " values given for " + getCanonicalName());
            }
            // The elements are encoded as a tuple of identical types. Dynamic elements therefore
            // get offsets counted from the first element, after the count word for T[].
            byte[] elements = encodeTuple(elementTypes(values.length), values);
            if (mSize >= 0) {
                return elements;
            }
            byte[] length = IntType.encodeWord(BigInteger.valueOf(values.length));
            return org.bouncycastle.util.Arrays.concatenate(length, elements);
        }

        @Override
        public Object decode(byte[] encoded, int offset) {
            if (mSize >= 0) {
                return decodeTuple(elementTypes(mSize), encoded, offset);
            }
            // Matches encode: the count word, then an element tuple that starts one word later.
            return decodeTuple(elementTypes(decodeInt(encoded, offset)), encoded, offset + WORD);
        }
    }
}
