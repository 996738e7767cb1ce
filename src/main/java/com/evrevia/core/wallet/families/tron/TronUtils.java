package com.evrevia.core.wallet.families.tron;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.Map;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tron.protos.Contract;
import org.tron.protos.Protocol;

/** A Tron transaction in the JSON form of the chain's HTTP API. */
public class TronUtils {
    /**
     * The transaction as {txID, raw_data, raw_data_hex, signature}: txID is the SHA-256 of raw_data's bytes, bytes
     * print in hex, each contract's parameter as {value, type_url} with its value decoded. When visible, addresses
     * print in base58check and asset names as their text; when selfType, the JSON says so in its "visible" key, as
     * the chain's API takes it.
     */
    public static JSONObject printTransactionToJSON(Protocol.Transaction transaction, boolean selfType,
                                                    boolean visible) throws InvalidProtocolBufferException {
        // The bytes are serialized once, so raw_data_hex and txID describe exactly the same bytes.
        byte[] raw = transaction.getRawData().toByteArray();
        JSONObject json = print(transaction, visible);
        json.put("raw_data_hex", Hex.toHexString(raw));
        // txID is a single SHA-256 of the raw bytes, not a double hash.
        json.put("txID", Hex.toHexString(Sha256Hash.hash(raw)));
        if (selfType) {
            json.put("visible", visible);
        }
        return json;
    }

    private static JSONObject print(Message message, boolean visible) throws InvalidProtocolBufferException {
        JSONObject json = new JSONObject();
        // getAllFields lists only fields that are set, so fields at their default value are left
        // out of the JSON.
        for (Map.Entry<Descriptors.FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            String name = field.getKey().getName();
            if (field.getKey().isRepeated()) {
                JSONArray values = new JSONArray();
                for (Object value : (Iterable<?>) field.getValue()) {
                    values.put(printValue(name, value, visible));
                }
                json.put(name, values);
            } else {
                json.put(name, printValue(name, field.getValue(), visible));
            }
        }
        return json;
    }

    private static Object printValue(String name, Object value, boolean visible) throws InvalidProtocolBufferException {
        if (value instanceof ByteString) {
            ByteString bytes = (ByteString) value;
            // Every bytes field whose name ends in "address" (owner_address, to_address,
            // contract_address) is turned into base58check. Such a field must not be empty.
            if (visible && name.endsWith("address")) {
                return TronBase58.encode58Check(bytes.toByteArray());
            }
            // When visible, only asset_name prints as UTF-8 text. All other bytes print in hex.
            return visible && name.equals("asset_name") ? bytes.toStringUtf8() : Hex.toHexString(bytes.toByteArray());
        } else if (value instanceof Any) {
            Any any = (Any) value;
            // The type name is the part of type_url after the last '.'. For example,
            // "type.googleapis.com/protocol.TransferContract" gives "TransferContract", which is
            // looked up in the contract descriptors.
            Descriptors.Descriptor type = Contract.getDescriptor().findMessageTypeByName(
                    any.getTypeUrl().substring(any.getTypeUrl().lastIndexOf('.') + 1));
            if (type == null) {
                throw new InvalidProtocolBufferException("unknown contract " + any.getTypeUrl());
            }
            // The packed value is decoded with the found type and printed by the same rules.
            // type_url is kept as given.
            return new JSONObject().put("value", print(DynamicMessage.parseFrom(type, any.getValue()), visible))
                    .put("type_url", any.getTypeUrl());
        } else if (value instanceof Message) {
            return print((Message) value, visible);
        } else if (value instanceof Descriptors.EnumValueDescriptor) {
            // Enums print by name, not by number.
            return ((Descriptors.EnumValueDescriptor) value).getName();
        }
        // Numbers, booleans and strings are returned as they are.
        return value;
    }
}
