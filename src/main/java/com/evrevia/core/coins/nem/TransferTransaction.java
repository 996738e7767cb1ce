/*
 * Builds, parses, prices and encodes NEM transfers on top of Transaction's common fields.
 * createTransaction picks the version from the network and whether mosaics are attached, prices
 * the transfer with computeTxFee and copies the mosaics in sorted id order; the JSON constructor
 * reads a NIS transfer back. serializeBody and bodyToJson emit the recipient, amount, message and,
 * only when the version's low byte is 2 or more, the mosaics in mMosaics' insertion order.
 * setMessage is the one mutator after creation: it reprices the fee and drops any signature, since
 * the signed bytes change.
 */
package com.evrevia.core.coins.nem;

import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.NemFamily;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.families.nem.Mosaic;
import com.evrevia.core.wallet.families.nem.NemAddress;
import com.evrevia.core.wallet.families.nem.NemMosaicId;
import com.evrevia.core.wallet.families.nem.NemTxMessage;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A NEM transfer (type 257): recipient, amount, optional message and, in version 2, mosaics. With mosaics the
 * amount is a multiplier: 1 000 000 sends each mosaic's quantity once. Fees follow NIS1's rule since the 2016 fee
 * fork, in units of 0.05 XEM: one per started 10 000 XEM (at most 25), per mosaic by its XEM equivalent less an
 * adjustment for its supply (one for small business mosaics), and one per started 32 bytes of message.
 */
public class TransferTransaction extends Transaction {
    public static final int TYPE = 257;
    /**
     * One fee unit in micro XEM, 0.05 XEM; computeTxFee counts units and multiplies by this only
     * at the end.
     */
    private static final long FEE_UNIT = 50_000L;
    /**
     * Micro XEM per XEM; dividing an amount by it gives whole XEM.
     */
    private static final long MICRO_XEM = 1_000_000L;
    private static final BigInteger XEM_SUPPLY = BigInteger.valueOf(8_999_999_999L);
    private static final double MAX_MOSAIC_QUANTITY = 9_000_000_000_000_000d;

    private final String mRecipient;
    private final long mAmount;
    @Nullable
    private NemTxMessage mMessage;
    /**
     * Its iteration order is the order serializeBody and bodyToJson emit, so it fixes the signed
     * bytes and the hash.
     */
    private final LinkedHashMap<NemMosaicId, Long> mMosaics = new LinkedHashMap<>();

    private TransferTransaction(int version, int timeStamp, byte[] signer, long fee, String recipient, long amount,
                                @Nullable NemTxMessage message) {
        // The deadline is one hour after the time stamp.
        super(TYPE, version, timeStamp, signer, fee, timeStamp + DEADLINE_SECONDS);
        mRecipient = recipient;
        mAmount = amount;
        mMessage = message;
    }

    /** The "transaction" object of a NIS transfer. */
    public TransferTransaction(JSONObject tx) throws JSONException {
        super(tx);
        mRecipient = tx.getString("recipient");
        mAmount = tx.getLong("amount");
        JSONObject message = tx.optJSONObject("message");
        // bodyToJson writes an empty object when there is no message, so an empty object here
        // reads back as no message.
        if (message != null && message.length() > 0) {
            mMessage = NemTxMessage.fromJSON(message);
        }
        JSONArray mosaics = tx.optJSONArray("mosaics");
        for (int i = 0; mosaics != null && i < mosaics.length(); i++) {
            JSONObject mosaic = mosaics.getJSONObject(i);
            mMosaics.put(new NemMosaicId(mosaic.getJSONObject("mosaicId")), mosaic.getLong("quantity"));
        }
    }

    /** An unsigned transfer from now to the next hour, with the minimum fee. */
    public static Transaction createTransaction(byte[] signerPublicKey, NemAddress recipient, Value amount,
                                                @Nullable NemTxMessage message, HashMap<Mosaic, Value> mosaics) {
        // The network byte goes into the version's top byte; the low byte is 1 without mosaics and
        // 2 with them, which is what makes serializeBody and bodyToJson include the mosaic list.
        int network = recipient.getCoinType().isTestnet() ? 0x98 : 0x68;
        int version = (network << 24) | (mosaics.isEmpty() ? 1 : 2);
        long fee = computeTxFee(amount, message != null ? message.getPayload() : null, mosaics);
        TransferTransaction tx = new TransferTransaction(version, NemFamily.getTime(System.currentTimeMillis()),
                signerPublicKey, fee, recipient.toString(), amount.getValue(), message);
        // Sorting by the id's string form gives the same bytes and hash for the same mosaics
        // whatever the HashMap's iteration order.
        mosaics.entrySet().stream().sorted(Comparator.comparing(m -> m.getKey().getMosaicId().toString()))
                .forEach(m -> tx.mMosaics.put(m.getKey().getMosaicId(), m.getValue().getValue()));
        return tx;
    }

    /** The minimum fee in micro XEM of a transfer of amount (a multiplier if there are mosaics). */
    public static long computeTxFee(Value amount, @Nullable byte[] payload, HashMap<Mosaic, Value> mosaics) {
        long units = messageFeeUnits(payload);
        if (mosaics == null || mosaics.isEmpty()) {
            // Without mosaics the amount is truncated to whole XEM: 25 000 XEM is 25 000 000 000
            // micro XEM, giving 2 units, which times 50 000 is 100 000 micro XEM (0.1 XEM) plus
            // any message units.
            return (units + xemFeeUnits(BigInteger.valueOf(amount.getValue() / MICRO_XEM))) * FEE_UNIT;
        }
        // With mosaics the amount adds no units of its own; it only scales each mosaic's XEM
        // equivalent.
        for (Map.Entry<Mosaic, Value> entry : mosaics.entrySet()) {
            Mosaic mosaic = entry.getKey();
            int divisibility = mosaic.getDivisibility();
            long supply = mosaic.getSupply();
            if (supply <= 10_000 && divisibility == 0) {
                units += 1; // small business mosaic
            } else {
                // The adjustment uses the natural log: a raw supply of 9 000 000 gives a ratio of
                // 1 000 000 000, and 0.8 times its log is about 16.6, so 16 units come off.
                double supplyRatio = Math.floor(MAX_MOSAIC_QUANTITY / mosaic.getRawSupply());
                long adjustment = (long) Math.floor(0.8 * Math.log(supplyRatio));
                // XEM equivalent is XEM supply times quantity times amount over supply times
                // 10^(divisibility+6); the extra 10^6 undoes the amount's micro scale. Quantity
                // 100, divisibility 0, supply 1 000 000 and amount 1 000 000 give 899 999.9999
                // XEM.
                BigInteger[] xem = XEM_SUPPLY.multiply(BigInteger.valueOf(entry.getValue().getValue()))
                        .multiply(BigInteger.valueOf(amount.getValue()))
                        .divideAndRemainder(BigInteger.valueOf(supply).multiply(BigInteger.TEN.pow(divisibility + 6)));
                // Any remainder rounds up, so 899 999.9999 becomes 900 000 XEM, which is 90
                // ten-thousands and so 25 units after the cap.
                BigInteger xemCeiling = xem[1].signum() > 0 ? xem[0].add(BigInteger.ONE) : xem[0];
                // Each mosaic costs at least one unit however large the adjustment.
                units += Math.max(1, xemFeeUnits(xemCeiling) - adjustment);
            }
        }
        return units * FEE_UNIT;
    }

    private static long xemFeeUnits(BigInteger xem) {
        // Whole ten-thousands of XEM, kept between 1 and 25: 0 XEM gives 1 unit, 300 000 XEM gives
        // 25.
        return Math.max(1, xem.divide(BigInteger.valueOf(10_000)).min(BigInteger.valueOf(25)).longValue());
    }

    private static long messageFeeUnits(@Nullable byte[] payload) {
        // A missing or empty payload is free; otherwise one unit plus one per full 32 bytes, so 31
        // bytes give 1 and 40 bytes give 2.
        return payload == null || payload.length == 0 ? 0 : payload.length / 32 + 1;
    }

    public Long getAmount() {
        return mAmount;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public HashMap<NemMosaicId, Long> getMosaics() {
        // A copy in the same order, so callers cannot change the mosaics that get signed.
        return new LinkedHashMap<>(mMosaics);
    }

    @Nullable
    public NemTxMessage getMessage() {
        return mMessage;
    }

    /** Attaches a NEM message to the unsigned transfer, its fee following the message's size. */
    public void setMessage(TxMessage message) {
        // Messages of other kinds are ignored, leaving fee and signature as they are.
        if (message instanceof NemTxMessage) {
            // Only the difference in message units is applied: replacing a 40-byte payload with a
            // 10-byte one goes from 2 units to 1 and lowers the fee by 50 000 micro XEM.
            mFee += (messageFeeUnits(((NemTxMessage) message).getPayload())
                    - messageFeeUnits(mMessage != null ? mMessage.getPayload() : null)) * FEE_UNIT;
            mMessage = (NemTxMessage) message;
            // The signature covered the old message's bytes, so it is dropped and the transfer has
            // to be signed again.
            mSignature = null;
        }
    }

    @Override
    protected void serializeBody(BinarySerializer serializer) {
        serializer.writeString(mRecipient);
        serializer.writeLong(mAmount);
        if (mMessage == null) {
            // No message is written as a zero length with no bytes after it.
            serializer.writeInt(0);
        } else {
            serializer.writeBytes(mMessage.toBytes());
        }
        // Only version 2 and later carry the mosaic count and list.
        if ((mVersion & 0xff) >= 2) {
            serializer.writeInt(mMosaics.size());
            for (Map.Entry<NemMosaicId, Long> mosaic : mMosaics.entrySet()) {
                // Each mosaic is built as its own block, the length-prefixed id bytes then the
                // quantity, and the whole block is written with its byte length in front.
                BinarySerializer transfer = new BinarySerializer();
                transfer.writeBytes(mosaic.getKey().toBytes());
                transfer.writeLong(mosaic.getValue());
                serializer.writeBytes(transfer.getBytes());
                transfer.close();
            }
        }
    }

    @Override
    protected void bodyToJson(JSONObject tx) throws JSONException {
        tx.put("recipient", mRecipient)
                .put("amount", mAmount)
                .put("message", mMessage == null ? new JSONObject() : mMessage.toJson());
        if ((mVersion & 0xff) >= 2) {
            JSONArray mosaics = new JSONArray();
            for (Map.Entry<NemMosaicId, Long> mosaic : mMosaics.entrySet()) {
                mosaics.put(new JSONObject().put("mosaicId", mosaic.getKey().toJson())
                        .put("quantity", mosaic.getValue()));
            }
            tx.put("mosaics", mosaics);
        }
    }
}
