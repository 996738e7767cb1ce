package com.evrevia.core.coins.ark.arkecosystem.crypto.transactions;

import com.evrevia.core.coins.ark.arkecosystem.crypto.encoding.Hex;
import com.evrevia.core.coins.ark.arkecosystem.crypto.enums.Types;
import com.evrevia.core.coins.families.ArkFamily;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Sha256Hash;
import org.json.JSONObject;

/**
 * An ARK v1 transaction. Its bytes: type u8, timestamp LE32, sender public key (33), recipient (version and
 * RIPEMD-160, 21, zeros when none), vendor field (UTF-8, zero padded to 64), amount LE64, fee LE64, then the DER
 * signature once signed. The signature is ECDSA secp256k1 over the SHA-256 of the unsigned bytes; the id is the hex
 * SHA-256 of the signed bytes.
 */
public class Transaction {
    /**
     * The vendor field is zero padded to exactly this many bytes, so later fields sit at fixed
     * offsets.
     */
    public static final int VENDOR_FIELD_LENGTH = 64;

    private final ArkFamily mCoinType;

    public Types type;
    public long fee;
    public long amount;
    public int timestamp;
    public int version;
    public int network;
    public String recipientId;
    public String vendorField;
    public String senderPublicKey;
    public String signature;
    public String id;

    public Transaction(ArkFamily coinType) {
        mCoinType = coinType;
    }

    /** The bytes that are signed (without the signature). */
    public byte[] toBytes() {
        return toBytes(true);
    }

    public byte[] toBytes(boolean skipSignature) {
        // Leaving the signature out gives the bytes that are signed.
        byte[] signatureBytes = skipSignature || signature == null ? new byte[0] : Hex.decode(signature);
        // 1 + 4 + 33 + 21 + 64 + 8 + 8 = 139 bytes plus the signature. A public key longer than 33
        // bytes overflows the buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 33 + 21 + VENDOR_FIELD_LENGTH + 8 + 8 + signatureBytes.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) type.getValue());
        buffer.putInt(timestamp);
        buffer.put(Hex.decode(senderPublicKey));
        if (recipientId != null && !recipientId.isEmpty()) {
            // decodeChecked verifies and drops the 4-byte checksum, leaving the version byte and
            // the 20-byte hash.
            byte[] recipient = Base58.decodeChecked(recipientId);
            // The header byte rejects addresses of other ARK networks.
            if (recipient.length != 21 || (recipient[0] & 0xff) != mCoinType.getAddressHeader()) {
                throw new IllegalArgumentException("Not an address of " + mCoinType.getName() + ": " + recipientId);
            }
            buffer.put(recipient);
        } else {
            // With no recipient, 21 zero bytes keep amount and fee at their fixed offsets.
            buffer.put(new byte[21]);
        }
        byte[] vendor = vendorField == null ? new byte[0] : vendorField.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: 32 two-byte characters already fill it.
        if (vendor.length > VENDOR_FIELD_LENGTH) {
            throw new IllegalArgumentException("Vendor field of " + vendor.length + " bytes, at most "
                    + VENDOR_FIELD_LENGTH);
        }
        buffer.put(vendor).put(new byte[VENDOR_FIELD_LENGTH - vendor.length]);
        buffer.putLong(amount);
        buffer.putLong(fee);
        buffer.put(signatureBytes);
        // The buffer was sized up front, so the backing array is exactly full.
        return buffer.array();
    }

    /** The id of the signed transaction. */
    public String computeId() {
        // The hash covers the signature, so set signature before computing the id.
        return Hex.encode(Sha256Hash.hash(toBytes(false)));
    }

    /** The transaction as ARK Core's POST transactions takes it. */
    public String toJson() {
        // JSONObject.put drops keys whose value is null, so an unset vendorField or id is left out
        // of the JSON.
        return new JSONObject()
                .put("id", id)
                .put("type", type.getValue())
                .put("amount", amount)
                .put("fee", fee)
                .put("recipientId", recipientId)
                .put("timestamp", timestamp)
                .put("vendorField", vendorField)
                .put("senderPublicKey", senderPublicKey)
                .put("signature", signature)
                .put("version", version)
                .put("network", network)
                .toString();
    }
}
