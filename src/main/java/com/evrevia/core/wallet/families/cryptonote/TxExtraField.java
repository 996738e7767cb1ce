/*
 * Base type for transaction extra fields plus the parser that splits an extra blob into them.
 * deserialize_extra reads a byte-length-prefixed blob, peeks each tag byte and dispatches to the
 * matching subclass parser. When the tag is unknown or that parser throws one of the caught
 * exceptions, it rewinds and records the bytes as a TxExtraUnknown marked with note. fromJson
 * dispatches on the "type" string instead, and findByType and getPublicKeys search an already
 * parsed list.
 */
package com.evrevia.core.wallet.families.cryptonote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mjson.Json;

public class TxExtraField {
    public boolean note;

    /**
     * The base toJson and serialize throw, so every stored field must be a subclass that overrides
     * them.
     */
    public Json toJson() { throw new UnsupportedOperationException("unsupported TxExtraField"); }
    static public TxExtraField fromJson(Json jo) {
        String type = jo.at("type").asString();
        if (type.equals("TxExtraPadding")) {
            return TxExtraPadding.fromJson(jo);
        } else if (type.equals("TxExtraPubKey")) {
            return TxExtraPubKey.fromJson(jo);
        } else if (type.equals("TxExtraNonce")) {
            return TxExtraNonce.fromJson(jo);
        } else if (type.equals("TxExtraAdditionalPubKeys")) {
            return TxExtraAdditionalPubKeys.fromJson(jo);
        } else if (type.equals("TxExtraUnknown")) {
            return TxExtraUnknown.fromJson(jo);
        } else if (type.equals("TxExtraMinergate")) {
            return TxExtraMinergate.fromJson(jo);
        } else {
            throw new UnsupportedOperationException("unsupported TxExtraField: " + type);
        }
    }


    public void serialize(ByteArrayOutputStream bos) throws IOException, Error.SerializationError {
        throw new UnsupportedOperationException("unsupported serialization for TxExtraField");
    }

    /**
     * The byte-array overload expects raw extra bytes without a length, so it prepends a varint
     * length and reuses the ByteBuffer parser; the IOException from write is rethrown unchecked.
     */
    public static List<TxExtraField> deserialize_extra(byte[] bb) throws Error.VarIntException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Utils.serializeVarInt(bos, bb.length);
        try {
            bos.write(bb);
        } catch (IOException ex) {
            throw new UnsupportedOperationException("Unexpected exception", ex);
        }
        return deserialize_extra(ByteBuffer.wrap(bos.toByteArray()));
    }

    /**
     * extra_count is a byte length, not a field count; zero or a negative value after the int cast
     * yields an empty list.
     */
    public static List<TxExtraField> deserialize_extra(ByteBuffer bb) throws Error.VarIntException {
        List<TxExtraField> res = new ArrayList<>();
        int extra_count = (int) Utils.deserializeVarInt(bb, 32);
        if (extra_count > 0) {
            ByteBuffer extra_data = Utils.deserializeBytes(bb, extra_count);
            ByteBuffer bb2 = extra_data.slice();
            while (bb2.remaining() > 0) {
                TxExtraField te = null;
                // Peek at the tag without consuming it, then mark again so a parser that fails can
                // be rewound to the tag byte.
                bb2.mark();
                int type = Utils.deserializeUInt8(bb2);
                bb2.reset();
                bb2.mark();
                if (type == 2) {
                    try {
                        te = TxExtraNonce.deserialize(bb2);
                    } catch (Error.SerializationError|BufferUnderflowException|UnsupportedOperationException ex) {
                        System.out.println("Invalid TxExtraNonce");
                        ex.printStackTrace(System.err);
                    }
                } else if (type == 1) {
                    try {
                        te = TxExtraPubKey.deserialize(bb2);
                    } catch (Error.SerializationError|BufferUnderflowException ex) {
                        System.out.println("Invalid TxExtraPubKey");
                        ex.printStackTrace();
                    }
                } else if (type == 0) {
                    try {
                        te = TxExtraPadding.deserialize(bb2);
                    } catch (Error.VarIntException|Error.SerializationError|BufferUnderflowException ex) {
                        System.out.format("Invalid TxExtraPadding: %s\n", ex.getMessage());
                        ex.printStackTrace(System.err);
                    }
                } else if (type == TxExtraAdditionalPubKeys.TAG) {
                    try {
                        te = TxExtraAdditionalPubKeys.deserialize(bb2);
                    } catch (Error.SerializationError|BufferUnderflowException|IllegalArgumentException ex) {
                        System.out.println("Invalid TxExtraAdditionalPubKey");
                        ex.printStackTrace(System.err);
                    }
                } else if (type == TxExtraMergeMining.TAG) {
                    try {
                        te = TxExtraMergeMining.deserialize(bb2);
                    } catch (Error.SerializationError|BufferUnderflowException ex) {
                        System.out.println("Invalid TxExtraMergeMining");
                        ex.printStackTrace(System.err);
                    }
                } else if (type == TxExtraMinergate.TAG) {
                    try {
                        te = TxExtraMinergate.deserialize(bb2);
                    } catch (Error.SerializationError|BufferUnderflowException ex) {
                        System.out.println("Invalid TxExtraMinergate");
                        ex.printStackTrace(System.err);
                    }
                }
                // Reached for unknown tags and for caught parse failures alike; after the rewind
                // TxExtraUnknown consumes the field starting from its tag byte, and note marks it
                // for Transaction.note.
                if (te == null) {
                    bb2.reset();
                    System.out.println("TxExtraUnknown found, type=" + type);
                    te = TxExtraUnknown.deserialize(bb2);
                    te.note = true;
                }
                res.add(te);
            }
        }

        return res;
    }

    /**
     * Matches when the field's class equals type or is a superclass of it, and returns the first
     * such field in list order, or null when none matches.
     */
    public static TxExtraField findByType (List<TxExtraField> extra, Class type) {
        for (TxExtraField f : extra) {
            if (f.getClass().isAssignableFrom(type)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Flattens single keys and additional-key lists into one list in extra order; a field whose
     * class is a superclass of both key types would match both tests.
     */
    public static List<PublicKey> getPublicKeys(List<TxExtraField> extra) {
        List<PublicKey> pks = new LinkedList<>();
        for (TxExtraField f : extra) {
            if (f.getClass().isAssignableFrom(TxExtraPubKey.class)) {
                pks.add(((TxExtraPubKey)f).pub_key);
            }
            if (f.getClass().isAssignableFrom(TxExtraAdditionalPubKeys.class)) {
                pks.addAll(((TxExtraAdditionalPubKeys)f).pub_keys);
            }
        }
        return pks;
    }

}
