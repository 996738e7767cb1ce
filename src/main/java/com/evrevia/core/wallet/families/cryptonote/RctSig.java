/*
 * Reads and writes a RingCT signature in the byte layout its type selects. List sizes are checked
 * against the input, output and mixin counts the caller passes in, because the wire form carries
 * none of them except the bulletproof count. serialize writes only the base, and
 * Prunable.serialize must follow it to produce a full signature. deserialize reads the base, then
 * reads the prunable part only when bytes remain, and reports buffer underflow as a
 * SerializationError. toJson mirrors both parts.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mjson.Json;

/**
 * A RingCT signature as Monero serializes it: the base (type, fee, pseudo outputs of RCTTypeSimple, the hidden amounts
 * and the output commitments), hashed on its own, and the prunable part (range proofs, ring signatures and the pseudo
 * outputs of the bulletproof types). message and mixRing are not serialized.
 */
public class RctSig {
    /**
     * One of the Constants.RCTType values. checkType limits it to RCTTypeNull..RCTTypeCLSAG, and
     * later code relies on the types being ordered, e.g. type >= RCTTypeBulletproof2.
     */
    public int type;
    public long txnFee;
    public byte[] message;
    public CtkeyM mixRing;
    /**
     * Set and written only for RCTTypeSimple; bulletproof types keep their pseudo outputs in
     * Prunable.pseudoOuts instead.
     */
    public KeyV pseudoOuts;
    /**
     * One entry per output; serialize requires its size, and outPk's size, to equal outputs.
     */
    public List<EcdhTuple> ecdhInfo = new ArrayList<>();
    public CtkeyV outPk;
    /**
     * Stays null when deserialize finds no bytes after the base, and toJson then leaves out
     * rctsig_prunable.
     */
    public Prunable p;

    /** An output's hidden mask and amount (v2 keeps only the first 8 bytes of the amount). */
    public static class EcdhTuple {
        /**
         * Both arrays start as 32 zero bytes. From RCTTypeBulletproof2 on, only the first 8 bytes
         * of amount are read or written, and mask stays zero.
         */
        public byte[] mask = new byte[32];
        public byte[] amount = new byte[32];

        public EcdhTuple copy() {
            EcdhTuple t = new EcdhTuple();
            t.mask = Utils.copy(mask);
            t.amount = Utils.copy(amount);
            return t;
        }
    }

    /** The ring signature of MLSAG transactions: ss (ring size rows) and cc. */
    public static class MgSig {
        public List<KeyV> ss = new ArrayList<>();
        public byte[] cc;
    }

    /** A Borromean range proof with its bit commitments. */
    public static class RangeSig {
        public BorromeanSig asig;
        public RKey64 Ci;
    }

    /**
     * The lists in use depend on type: rangeSigs or bulletproofs, then CLSAGs or MGs, then
     * pseudoOuts for bulletproof types only.
     */
    public static class Prunable {
        public List<RangeSig> rangeSigs = new ArrayList<>();
        public List<Bulletproof> bulletproofs = new ArrayList<>();
        public List<MgSig> MGs = new ArrayList<>();
        public List<Clsag> CLSAGs = new ArrayList<>();
        public KeyV pseudoOuts;

        /**
         * Writes nothing for RCTTypeNull. Sizes are checked as writing proceeds, so a
         * SerializationError can leave earlier elements already written to bos.
         */
        public void serialize(ByteArrayOutputStream bos, int type, int inputs, int outputs, int mixin)
                throws IOException, Error.SerializationError {
            if (type == Constants.RCTTypeNull) {
                return;
            }
            if (isBulletproof(type)) {
                // RCTTypeBulletproof stores the count as a uint32, and later bulletproof types
                // store it as a varint, matching what deserialize reads.
                if (type == Constants.RCTTypeBulletproof) {
                    Utils.serializeUInt32(bos, bulletproofs.size());
                } else {
                    Utils.serializeVarInt(bos, bulletproofs.size());
                }
                for (Bulletproof bp : bulletproofs) {
                    bp.serialize(bos);
                }
            } else {
                // Borromean proofs carry no count: there is one per output, each written as asig
                // and then Ci.
                check(rangeSigs.size() == outputs, "rangeSigs");
                for (RangeSig r : rangeSigs) {
                    r.asig.serialize(bos);
                    r.Ci.serialize(bos);
                }
            }
            if (type == Constants.RCTTypeCLSAG) {
                check(CLSAGs.size() == inputs, "CLSAGs");
                for (Clsag c : CLSAGs) {
                    // Each CLSAG holds one s scalar per ring member (mixin + 1), followed by c1
                    // and D with no count.
                    check(c.s.m.size() == mixin + 1, "CLSAG size");
                    c.s.serialize(bos);
                    Utils.serializeBytes(bos, c.c1);
                    Utils.serializeBytes(bos, c.D);
                }
            } else {
                // RCTTypeFull has a single MLSAG over all inputs, and other MLSAG types have one
                // per input. Example: RCTTypeSimple with 2 inputs and mixin 10 expects 2 MGs, each
                // with 11 rows of 2 keys.
                check(MGs.size() == (type == Constants.RCTTypeFull ? 1 : inputs), "MGs");
                for (MgSig mg : MGs) {
                    check(mg.ss.size() == mixin + 1, "MG size");
                    for (KeyV row : mg.ss) {
                        check(row.m.size() == mgRowSize(type, inputs), "MG row size");
                        row.serialize(bos);
                    }
                    Utils.serializeBytes(bos, mg.cc);
                }
            }
            // Bulletproof types end the prunable part with the pseudo outputs, one per input.
            if (isBulletproof(type)) {
                check(pseudoOuts.m.size() == inputs, "pseudoOuts");
                pseudoOuts.serialize(bos);
            }
        }

        /**
         * Mirrors serialize field for field. Because the counts come from the caller, a wrong
         * inputs, outputs or mixin shifts every later read instead of failing at once.
         */
        static Prunable deserialize(ByteBuffer bb, int type, int inputs, int outputs, int mixin)
                throws Error.VarIntException, Error.SerializationError {
            Prunable p = new Prunable();
            if (isBulletproof(type)) {
                // The uint32 is masked to an unsigned long, so a set top bit yields a large count
                // that fails the range check below.
                long nbp = type == Constants.RCTTypeBulletproof ? Utils.deserializeUInt32(bb) & 0xffffffffL
                        : Utils.deserializeVarInt(bb, 32);
                // Requires at least one bulletproof and no more than outputs; e.g. with outputs =
                // 2, only 1 or 2 is accepted.
                check(nbp >= 1 && nbp <= outputs, "bulletproof count");
                for (int i = 0; i < nbp; i++) {
                    p.bulletproofs.add(Bulletproof.deserialize(bb));
                }
            } else {
                for (int i = 0; i < outputs; i++) {
                    RangeSig r = new RangeSig();
                    r.asig = BorromeanSig.deserialize(bb);
                    r.Ci = RKey64.deserialize(bb);
                    p.rangeSigs.add(r);
                }
            }
            if (type == Constants.RCTTypeCLSAG) {
                for (int i = 0; i < inputs; i++) {
                    Clsag c = new Clsag();
                    c.s = KeyV.deserialize(bb, mixin + 1);
                    c.c1 = Utils.deserializeBytes2(bb, Constants.KEY_LEN);
                    c.D = Utils.deserializeBytes2(bb, Constants.KEY_LEN);
                    p.CLSAGs.add(c);
                }
            } else {
                int count = type == Constants.RCTTypeFull ? 1 : inputs;
                for (int i = 0; i < count; i++) {
                    MgSig mg = new MgSig();
                    // j runs from 0 to mixin inclusive, giving mixin + 1 rows.
                    for (int j = 0; j <= mixin; j++) {
                        mg.ss.add(KeyV.deserialize(bb, mgRowSize(type, inputs)));
                    }
                    mg.cc = Utils.deserializeBytes2(bb, Constants.KEY_LEN);
                    p.MGs.add(mg);
                }
            }
            if (isBulletproof(type)) {
                p.pseudoOuts = KeyV.deserialize(bb, inputs);
            }
            return p;
        }

        /**
         * Always emits the four lists, empty when unused, and includes pseudoOuts only when it is
         * set.
         */
        public Json toJson() {
            Json jo = Json.object();
            Json ja = Json.array();
            for (RangeSig r : rangeSigs) {
                ja.add(Json.object("asig", r.asig.toJson(), "Ci", r.Ci.toJson()));
            }
            jo.set("rangeSigs", ja);
            ja = Json.array();
            for (Bulletproof bp : bulletproofs) {
                ja.add(bp.toJson());
            }
            jo.set("bp", ja);
            ja = Json.array();
            for (MgSig mg : MGs) {
                Json ss = Json.array();
                for (KeyV row : mg.ss) {
                    ss.add(row.toJson());
                }
                ja.add(Json.object("ss", ss, "cc", Utils.toHex(mg.cc)));
            }
            jo.set("MGs", ja);
            ja = Json.array();
            for (Clsag c : CLSAGs) {
                ja.add(c.toJson());
            }
            jo.set("CLSAGs", ja);
            if (pseudoOuts != null) {
                jo.set("pseudoOuts", pseudoOuts.toJson());
            }
            return jo;
        }
    }

    /**
     * True for RCTTypeBulletproof and every type numbered above it, so the ordering of the
     * constants matters.
     */
    static boolean isBulletproof(int type) {
        return type >= Constants.RCTTypeBulletproof;
    }

    /**
     * RCTTypeFull rows hold one key per input plus one, and other MLSAG types use 2. Example:
     * RCTTypeFull with 3 inputs gives rows of 4 keys.
     */
    private static int mgRowSize(int type, int inputs) {
        return type == Constants.RCTTypeFull ? inputs + 1 : 2;
    }

    /**
     * The message names the failed item, e.g. "RingCT signature: bad MG size".
     */
    private static void check(boolean ok, String what) throws Error.SerializationError {
        if (!ok) {
            throw new Error.SerializationError("RingCT signature: bad " + what);
        }
    }

    private static void checkType(int type) throws Error.SerializationError {
        check(type >= Constants.RCTTypeNull && type <= Constants.RCTTypeCLSAG, "type " + type);
    }

    /**
     * inputs and outputs are the transaction's counts and are used only to check pseudoOuts,
     * ecdhInfo and outPk, since none of these sizes is written.
     */
    public void serialize(ByteArrayOutputStream bos, int inputs, int outputs) throws IOException, Error.SerializationError {
        checkType(type);
        Utils.serializeUInt8(bos, type);
        if (type == Constants.RCTTypeNull) {
            return;
        }
        // The fee follows the type byte for every type except RCTTypeNull, which stops after the
        // type.
        Utils.serializeVarInt(bos, txnFee);
        if (type == Constants.RCTTypeSimple) {
            check(pseudoOuts.m.size() == inputs, "pseudoOuts");
            pseudoOuts.serialize(bos);
        }
        check(ecdhInfo.size() == outputs && outPk.size() == outputs, "output count");
        for (EcdhTuple t : ecdhInfo) {
            // From RCTTypeBulletproof2 on, each output stores only 8 amount bytes and no mask.
            if (type >= Constants.RCTTypeBulletproof2) {
                bos.write(t.amount, 0, 8);
            } else {
                Utils.serializeBytes(bos, t.mask);
                Utils.serializeBytes(bos, t.amount);
            }
        }
        // Only the mask field of each Ctkey goes into the base.
        for (Ctkey k : outPk.m) {
            Utils.serializeBytes(bos, k.mask);
        }
    }

    /** The base and, unless the transaction is pruned (nothing follows the base), the prunable part. */
    public static RctSig deserialize(ByteBuffer bb, int inputs, int outputs, int mixin)
            throws Error.VarIntException, Error.SerializationError {
        try {
            RctSig rv = new RctSig();
            rv.type = Utils.deserializeUInt8(bb);
            checkType(rv.type);
            if (rv.type == Constants.RCTTypeNull) {
                return rv;
            }
            rv.txnFee = Utils.deserializeVarInt(bb, 64);
            if (rv.type == Constants.RCTTypeSimple) {
                rv.pseudoOuts = KeyV.deserialize(bb, inputs);
            }
            for (int i = 0; i < outputs; i++) {
                EcdhTuple t = new EcdhTuple();
                if (rv.type >= Constants.RCTTypeBulletproof2) {
                    // The remaining 24 bytes of amount, and all of mask, stay zero from the
                    // EcdhTuple initializers.
                    bb.get(t.amount, 0, 8);
                } else {
                    t.mask = Utils.deserializeBytes2(bb, Constants.KEY_LEN);
                    t.amount = Utils.deserializeBytes2(bb, Constants.KEY_LEN);
                }
                rv.ecdhInfo.add(t);
            }
            rv.outPk = new CtkeyV();
            rv.outPk.m = new ArrayList<>(outputs);
            for (int i = 0; i < outputs; i++) {
                rv.outPk.m.add(Ctkey.deserialize(bb));
            }
            // A pruned transaction ends after the base, so p stays null. Any further byte is
            // parsed as prunable data, so bb must end where this signature ends.
            if (bb.hasRemaining()) {
                rv.p = Prunable.deserialize(bb, rv.type, inputs, outputs, mixin);
            }
            return rv;
        } catch (BufferUnderflowException e) {
            throw new Error.SerializationError("RingCT signature: truncated");
        }
    }

    /**
     * For RCTTypeBulletproof2 and later, only the 8 stored amount bytes are shown; pseudoOuts and
     * rctsig_prunable appear only when set.
     */
    public Json toJson() {
        Json jo = Json.object("type", type);
        if (type == Constants.RCTTypeNull) {
            return jo;
        }
        jo.set("txnFee", txnFee);
        if (pseudoOuts != null) {
            jo.set("pseudoOuts", pseudoOuts.toJson());
        }
        Json ja = Json.array();
        for (EcdhTuple t : ecdhInfo) {
            ja.add(type >= Constants.RCTTypeBulletproof2 ? Json.object("amount", Utils.toHex(Utils.subBytes(t.amount, 0, 8)))
                    : Json.object("mask", Utils.toHex(t.mask), "amount", Utils.toHex(t.amount)));
        }
        jo.set("ecdhInfo", ja);
        ja = Json.array();
        for (Ctkey k : outPk.m) {
            ja.add(Utils.toHex(k.mask));
        }
        jo.set("outPk", ja);
        if (p != null) {
            jo.set("rctsig_prunable", p.toJson());
        }
        return jo;
    }
}
