package com.evrevia.core.coins.ripple;

import com.evrevia.core.Preconditions;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.annotation.Nullable;

/**
 * The XRP Ledger's binary serialization of an XRP Payment: its fields in canonical order (by type code, then field
 * code), each after its field id (type code in the high nibble, field code in the low one or in a second byte).
 * A signature is made over SHA-512Half of "STX\0" and the fields without TxnSignature; the transaction's hash is
 * SHA-512Half of {@link #TX_HASH_PREFIX} and the signed fields.
 */
public class RippleTxBuilder {
    public static final byte[] TX_HASH_PREFIX = {'T', 'X', 'N', 0};
    public static final byte[] TX_SIGN_PREFIX = {'S', 'T', 'X', 0};

    private static final long PAYMENT = 0;
    private static final long TF_FULLY_CANONICAL_SIG = 0x80000000L;
    private static final long XRP_POSITIVE = 0x4000000000000000L;
    private static final BigInteger MAX_DROPS = BigInteger.TEN.pow(17);
    private static final int ACCOUNT_ID_SIZE = 20;

    /**
     * A Payment of amount drops for fee drops, from account to destination (20-byte account ids), with
     * TxnSignature (DER) if includeSignature; forSigning puts the signing prefix in front.
     */
    public static byte[] getSimplePaymentTx(BigInteger amount, BigInteger fee, byte[] account, byte[] destination,
                                            BigInteger sequence, byte[] signingPubKey,
                                            @Nullable BigInteger destinationTag, @Nullable byte[] invoiceId,
                                            boolean includeSignature, @Nullable byte[] signature,
                                            boolean forSigning) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only signing input carries a prefix; TX_HASH_PREFIX is never written here.
        if (forSigning) {
            out.writeBytes(TX_SIGN_PREFIX);
        }
        // These writes must stay in canonical order, by type code then field code; any other order
        // gives different signing bytes and hash.
        out.write(0x12); // UInt16 TransactionType
        uint(out, BigInteger.valueOf(PAYMENT), 2);
        out.write(0x22); // UInt32 Flags
        uint(out, BigInteger.valueOf(TF_FULLY_CANONICAL_SIG), 4);
        out.write(0x24); // UInt32 Sequence
        uint(out, sequence, 4);
        if (destinationTag != null) {
            out.write(0x2E); // UInt32 DestinationTag
            uint(out, destinationTag, 4);
        }
        if (invoiceId != null) {
            Preconditions.checkArgument(invoiceId.length == 32, "An invoice id has 32 bytes");
            // Field codes of 16 and more do not fit the low nibble: the first byte carries type 5
            // and a zero nibble, the second byte 17.
            out.write(0x50); // Hash256, field 17: InvoiceID
            out.write(17);
            out.writeBytes(invoiceId);
        }
        out.write(0x61); // Amount Amount
        xrp(out, amount);
        out.write(0x68); // Amount Fee
        xrp(out, fee);
        out.write(0x73); // Blob SigningPubKey
        vl(out, signingPubKey);
        if (includeSignature) {
            out.write(0x74); // Blob TxnSignature
            // includeSignature with a null signature fails here.
            vl(out, Preconditions.checkNotNull(signature));
        }
        Preconditions.checkArgument(account.length == ACCOUNT_ID_SIZE && destination.length == ACCOUNT_ID_SIZE,
                "An account id has 20 bytes");
        out.write(0x81); // AccountID Account
        // Account ids are length-prefixed like blobs: 20 bytes give the prefix 0x14.
        vl(out, account);
        out.write(0x83); // AccountID Destination
        vl(out, destination);
        return out.toByteArray();
    }

    /** Big-endian unsigned integer of the given size. */
    private static void uint(ByteArrayOutputStream out, BigInteger value, int size) {
        // Rejects negatives and values wider than size bytes, e.g. 2^32 for size 4.
        Preconditions.checkArgument(value.signum() >= 0 && value.bitLength() <= size * 8,
                value + " does not fit in " + size + " bytes");
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            out.write(value.shiftRight(shift).intValue());
        }
    }

    /** An XRP amount: 64 bits, the top one 0 (XRP, not an issued currency), the next 1 (positive), then drops. */
    private static void xrp(ByteArrayOutputStream out, BigInteger drops) {
        Preconditions.checkArgument(drops.signum() >= 0 && drops.compareTo(MAX_DROPS) <= 0,
                drops + " drops is no XRP amount");
        // Bit 62 marks a positive amount; 10^17 drops stay far below it, so the OR only sets that
        // bit. 1 XRP, 1 000 000 drops, becomes 0x40000000000F4240.
        uint(out, drops.or(BigInteger.valueOf(XRP_POSITIVE)), 8);
    }

    /** Variable length field: a one-byte length (up to 192) then the bytes. */
    private static void vl(ByteArrayOutputStream out, byte[] data) {
        // Longer data needs the format's two- or three-byte length prefix and is rejected.
        Preconditions.checkArgument(data.length <= 192, data.length + " bytes need a longer length prefix");
        out.write(data.length);
        out.writeBytes(data);
    }
}
