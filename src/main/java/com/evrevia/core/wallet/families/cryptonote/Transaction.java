/*
 * Models a CryptoNote-style transaction: version, unlock time, inputs, outputs and extra fields,
 * followed by per-input ring signatures when the version is 1 and by a RingCT signature block for
 * any other version. serializePrefix writes the part common to all versions and serialize appends
 * the signature section; calcPrefixHash and calcHash run cn_fast_hash over those bytes.
 * deserialize reads the same layout back from a little-endian ByteBuffer and records the byte
 * range it consumed. getFee, getInsKeyImages and getUnlockInfo derive wallet-facing data from the
 * parsed fields.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.coins.CoinType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import mjson.Json;

public class Transaction {

    public int version;
    public long unlock_time;
    public List<TxExtraField> extra = new ArrayList<>();

    public List<TxIn> vin = new ArrayList<>();
    public List<TxOut> vout = new ArrayList<>();
    public RctSig rctSig;

    /**
     * One inner list per TxInToKey input, each holding one signature per key offset of that input;
     * null when nothing was read and after dropSignatures.
     */
    List<List<Signature>> signatures;
    /**
     * transaction_start and transaction_end are the buffer positions before and after deserialize,
     * so together they bound the raw bytes of this transaction.
     */
    public int transaction_start;
    public int transaction_end;

    /**
     * Set by deserialize when any parsed extra field carries the note flag, which
     * deserialize_extra sets on fields it parsed as TxExtraUnknown.
     */
    public boolean note;

    /**
     * rctSig is replaced by a fresh RctSig of type 0 rather than set to null, so the non-version-1
     * branches of serialize and calcHash still have an object to call.
     */
    public void setNull() {
        version = 0;
        unlock_time = 0;
        extra.clear();
        vin.clear();
        vout.clear();
        rctSig = new RctSig();
        rctSig.type = 0;
        signatures = null;
    }

    /**
     * The version varint is written before it is checked, so when version 0 or a version above 2
     * is rejected, bos already holds that varint. The extra fields are encoded into a separate
     * buffer so their total byte length can be written as a varint ahead of them.
     */
    public void serializePrefix(ByteArrayOutputStream bos) throws Error.SerializationError, IOException {
        Utils.serializeVarInt(bos, version);
        if (version == 0 || 2 < version) {
            throw new Error.SerializationError("incorrect transaction version");
        }
        Utils.serializeVarInt(bos, unlock_time);

        Utils.serializeVarInt(bos, vin.size());
        for (TxIn t : vin) {
            t.serialize(bos);
        }
        Utils.serializeVarInt(bos, vout.size());
        for (TxOut t : vout) {
            t.serialize(bos);
        }

        // public keys are written first, all other extra fields follow
        ByteArrayOutputStream bos_extra = new ByteArrayOutputStream();
        // Collects every field that is not a key field so it is written after all TxExtraPubKey
        // and TxExtraAdditionalPubKeys entries, keeping its relative order; extra [Nonce, PubKey]
        // is written as PubKey then Nonce, so the bytes can differ from the order the fields were
        // parsed in.
        List<TxExtraField> rest = new ArrayList<>();
        for (TxExtraField t : extra) {
            if (t instanceof TxExtraPubKey) {
                try {
                    t.serialize(bos_extra);
                } catch (Error.SerializationError ex) {
                    ex.printStackTrace();
                }
            } else if (t instanceof TxExtraAdditionalPubKeys) {
                try {
                    t.serialize(bos_extra);
                } catch (Error.SerializationError ex) {
                    ex.printStackTrace();
                }
            } else {
                rest.add(t);
            }
        }
        for (TxExtraField t : rest) {
            try {
                t.serialize(bos_extra);
            } catch (Error.SerializationError ex) {
                ex.printStackTrace();
            }
        }
        // The prefix stores the blob's byte length rather than the number of fields, which is what
        // deserialize_extra reads back as its count.
        byte[] t = bos_extra.toByteArray();
        Utils.serializeVarInt(bos, t.length);
        Utils.serializeBytes(bos, t);
    }

    /**
     * Lists extra in stored order, not in the key-first order serializePrefix writes; signatures
     * are not part of this JSON.
     */
    public Json prefixToJson() {
        Json jo = Json.object();
        jo.set("version", version);
        jo.set("unlock_time", unlock_time);
        Json ja = Json.array();
        for (TxIn t : vin) {
            ja.add(t.toJson());
        }
        jo.set("vin", ja);
        ja = Json.array();
        for (TxOut t : vout) {
            ja.add(t.toJson());
        }
        jo.set("vout", ja);
        ja = Json.array();
        for (TxExtraField t : extra) {
            ja.add(t.toJson());
        }
        jo.set("extra", ja);
        return jo;
    }

    /**
     * Only rctSig is added to the prefix JSON, so version-1 signatures never appear in the output.
     */
    public Json toJson() {
        Json res = prefixToJson();
        if (rctSig != null) {
            res.set("rct_signatures", rctSig.toJson());
        }
        return res;
    }


    /**
     * A key input expects one ring signature per key offset; any other input kind expects none.
     */
    static int get_signature_size(TxIn txIn) {
        if (txIn instanceof TxInToKey) {
            return ((TxInToKey) txIn).key_offsets.size();
        }
        return 0;
    }

    /**
     * Version 1 appends the signatures; any other version appends the RingCT base and then its
     * prunable part. For version 1 with two inputs of 11 key offsets each, signatures must be two
     * lists of 11 signatures, written input by input.
     */
    public void serialize(ByteArrayOutputStream bos) throws IOException, Error.SerializationError {
        serializePrefix(bos);
        if (version == 1) {
            // With signatures null only the prefix is written.
            if (signatures == null) {
            } else {
                // An empty list means no input may need signatures; otherwise there must be
                // exactly one list per input.
                boolean signatures_not_expected = signatures.isEmpty();
                if (!signatures_not_expected && vin.size() != signatures.size()) {
                    throw new Error.SerializationError("expected signatures");
                }
                for (int i = 0; i < vin.size(); i++) {
                    int signature_size = get_signature_size(vin.get(i));
                    if (signatures_not_expected) {
                        if (0 != signature_size) {
                            throw new Error.SerializationError("unexpected signatures");
                        }
                    } else {
                        if (signature_size != signatures.get(i).size()) {
                            throw new Error.SerializationError("signature size mismatch");
                        }
                        List<Signature> sigs2 = signatures.get(i);
                        for (int j=0; j<sigs2.size(); j++) {
                            sigs2.get(j).serialize(bos);
                        }
                    }
                }
            }
        } else {
            // A transaction with no inputs gets only its prefix, even when rctSig is set.
            if (vin.isEmpty()) {
            } else {
                rctSig.serialize(bos, vin.size(), vout.size());
                // The prunable part is written only for a nonzero RingCT type and only while p is
                // present, so after dropSignatures only the base follows the prefix.
                if (rctSig.type == 0) {
                } else if (rctSig.p != null) {
                    // The mixin is the first input's key offset count minus 1 (11 offsets gives
                    // 10), or 0 when the first input is not a TxInToKey.
                    rctSig.p.serialize(bos, rctSig.type, vin.size(), vout.size(),
                            vin.get(0) instanceof TxInToKey ? ((TxInToKey)vin.get(0)).key_offsets.size() - 1 : 0);
                }
            }
        }
    }

    public byte[] serialize() throws IOException, Error.SerializationError {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        serialize(baos);
        return baos.toByteArray();
    }

    /**
     * Only the prefix bytes are hashed, so signatures and rctSig have no effect on this value.
     */
    public byte[] calcPrefixHash() throws IOException, Error.SerializationError {
        byte[] hash = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        serializePrefix(bos);
        hash = Crypto.cn_fast_hash(bos.toByteArray());
        return hash;
    }

    /**
     * Version 1 hashes the full serialization. Version 2 hashes the concatenation of three hashes:
     * the prefix hash, the hash of the RingCT base and the hash of the prunable part, with
     * NULL_HASH standing in for type 0. For other versions hash stays null when the Hash is built.
     */
    public Hash calcHash() throws IOException, Error.SerializationError {
        byte[] hash = null;
        if (version == 1) {
            byte[] t = serialize();
            hash = Crypto.cn_fast_hash(t);
        } else if (version == 2) {
            byte[] hash0 = calcPrefixHash();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            rctSig.serialize(bos, vin.size(), vout.size());
            byte[] hash1 = Crypto.cn_fast_hash(bos.toByteArray());
            byte[] hash2;
            if (rctSig.type == 0) {
                hash2 = Constants.NULL_HASH;
            } else {
                // The buffer is reset so hash2 covers only the prunable bytes; this branch needs
                // rctSig.p, which dropSignatures sets to null.
                bos.reset();
                rctSig.p.serialize(bos, rctSig.type, vin.size(), vout.size(), vin.get(0) instanceof TxInToKey ? ((TxInToKey)vin.get(0)).key_offsets.size() - 1 : 0);
                hash2 = Crypto.cn_fast_hash(bos.toByteArray());
            }

            hash = Crypto.cn_fast_hash(hash0, hash1, hash2);
        }

        return new Hash(hash);
    }


    /**
     * Reads fields in the order serializePrefix writes them, but does not range-check the version.
     * Each count is checked against the remaining bytes before it sizes an ArrayList.
     */
    private void deserialize_prefix(ByteBuffer bb) throws Error.VarIntException, Error.SerializationError {
        version = (int) Utils.deserializeVarInt(bb, 32);
        unlock_time = Utils.deserializeVarInt(bb, 64);
        int vin_size = (int) Utils.deserializeVarInt(bb, 32);
        checkElementCount(vin_size, bb);
        vin = new ArrayList<>(vin_size);
        for (int i=0; i<vin_size; i++) {
            vin.add(TxIn.deserialize(bb));
        }
        int vout_size = (int) Utils.deserializeVarInt(bb, 32);
        checkElementCount(vout_size, bb);
        vout = new ArrayList<>(vout_size);
        for (int i=0; i<vout_size; i++) {
            vout.add(TxOut.deserialize(bb));
        }
        // Any extra field parsed as TxExtraUnknown flags the whole transaction through note.
        extra = TxExtraField.deserialize_extra(bb);
        for (TxExtraField f: extra) {
            if (f.note) {
                note = true;
            }
        }
    }

    /**
     * For example, a count of 5 with 3 bytes left is rejected before any element is read, and
     * negative counts are rejected too.
     */
    private static void checkElementCount(int count, ByteBuffer bb) throws Error.SerializationError {
        // every element occupies at least one byte of the remaining input
        if (count < 0 || count > bb.remaining()) {
            throw new Error.SerializationError("invalid element count " + count);
        }
    }

    public static Transaction deserialize(byte[] bb) throws Error.VarIntException, Error.SerializationError {
        // CryptoNote fixed-width fields are little-endian, so the wrapped buffer is given that
        // byte order.
        return deserialize(ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * For version 1, signatures are read only when bytes remain after the prefix. Each TxInToKey
     * input gets one list sized by its key offsets, and other inputs get no entry. For other
     * versions the mixin comes from the first TxInToKey input found: its key offset count minus 1.
     */
    public static Transaction deserialize(ByteBuffer bb) throws Error.VarIntException, Error.SerializationError {
        Transaction tx = new Transaction();
        tx.transaction_start = bb.position();
        tx.deserialize_prefix(bb);
        if (tx.version == 1) {
            if (bb.remaining() > 0) {
                tx.signatures = new ArrayList<>();
                for (TxIn ti : tx.vin) {
                    if (ti instanceof TxInToKey) {
                        List<Signature> t = new ArrayList<>();
                        int ko_count = ((TxInToKey) ti).key_offsets.size();
                        for (int i=0; i<ko_count; i++) {
                            t.add(Signature.deserialize(bb));
                        }
                        tx.signatures.add(t);
                    }
                }
            }
        } else {
            int mixin = 0;
            for (TxIn ti : tx.vin) {
                if (ti instanceof TxInToKey) {
                    mixin = ((TxInToKey) ti).key_offsets.size() - 1;
                    break;
                }
            }
            tx.rctSig = RctSig.deserialize(bb, tx.vin.size(), tx.vout.size(), mixin);
        }
        // Taken after the signature section, so the recorded range covers every byte this call
        // consumed.
        tx.transaction_end = bb.position();
        return tx;
    }

    /**
     * Drops version-1 signatures and the RingCT prunable part but keeps the RingCT base, so getFee
     * still reads txnFee and serialize then writes only prefix and base.
     */
    public void dropSignatures() {
        signatures = null;
        if (rctSig != null)
            rctSig.p = null;
    }

    /**
     * Key images follow input order; inputs that are not TxInToKey are skipped, so the list can be
     * shorter than vin.
     */
    public List<byte[]> getInsKeyImages() {
        List<byte[]> res = new ArrayList<>();
        for (TxIn in : vin) {
            if (in instanceof TxInToKey) {
                TxInToKey ink = (TxInToKey)in;
                res.add(ink.getKeyImage());
            }
        }
        return res;
    }

    /**
     * Version 1 subtracts the output sum from the sum of key-input amounts: inputs 10 and outputs
     * 7 give 3, and a result that is not positive returns 0. Other versions report rctSig.txnFee,
     * or 0 when rctSig is null.
     */
    public long getFee() {
        if (version == 1) {
            long amountIn = 0, amountOut = 0;
            for (TxIn ti : vin) {
                if (ti instanceof TxInToKey) {
                    TxInToKey tik = (TxInToKey)ti;
                    amountIn += tik.getAmount();
                }
            }
            for (TxOut to : vout) {
                amountOut += to.amount;
            }
            if (amountOut < amountIn) {
                return amountIn - amountOut;
            }
        } else {
            if (rctSig != null) {
                return rctSig.txnFee;
            }
        }

        return 0;
    }

    /**
     * Unlocked only when both limits have passed; unlockTime is in seconds and stays 0 for height
     * locks, so the time test then always passes.
     */
    public static class UnlockInfo {
        long unlockHeight;
        long unlockTime;

        public boolean isUnlocked(long currHeight) {
            return unlockHeight <= currHeight &&
                   unlockTime <= System.currentTimeMillis() / 1000;
        }
    }

    public UnlockInfo getUnlockInfo(CoinType net, int tx_height) {
        return getUnlockInfo(net, tx_height, unlock_time);
    }

    /**
     * An unlock_time below 500,000,000 is a block height; anything larger is a unix timestamp,
     * reduced by 60 seconds of leeway before fork version 2 and by 120 from then on. Either way
     * the height limit is at least tx_height + 10. Tracing tx_height 1000: unlock_time 0 gives
     * height 1010, 1500 gives 1500, and 600,000,000 on fork 2 gives time 599,999,880 and height
     * 1010.
     */
    public static UnlockInfo getUnlockInfo(CoinType net, int tx_height, long tx_unlock_time) {

        UnlockInfo ui = new UnlockInfo();

        ui.unlockHeight = tx_height + 1 - 1;
        // values below this threshold are block heights, above it unix timestamps
        if (tx_unlock_time < 500_000_000L) {
            ui.unlockHeight = Math.max(ui.unlockHeight, tx_unlock_time);
        } else {
            int hfv = Fork.get_fork_version(net, tx_height);
            long leeway = hfv < 2 ? 60 : 120;
            ui.unlockTime =  tx_unlock_time - leeway;
        }
        if (ui.unlockHeight < tx_height + 10) {
            ui.unlockHeight = tx_height + 10;
        }
        return ui;
    }

}
