package com.evrevia.core.coins.eth;

import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls to contract functions and their events, described by the contract's ABI JSON.
 */
public class CallTransaction {

    /** An unsigned transaction (no chain id) that calls the function with the arguments. */
    public static Transaction createCallTransaction(long nonce, long gasPrice, long gasLimit, String toAddress,
                                                    long value, Function callFunc, Object... funcArgs) {
        // Nonce, gas and value are longs, so amounts above Long.MAX_VALUE wei (about 9.2 ETH)
        // cannot be passed here. null is passed for the chain id.
        return new Transaction(BigInteger.valueOf(nonce), BigInteger.valueOf(gasPrice), BigInteger.valueOf(gasLimit),
                toAddress, BigInteger.valueOf(value), callFunc.encode(funcArgs), null);
    }

    public static class Param {
        public final String name;
        public final SolidityType type;
        public final boolean indexed;

        Param(JSONObject abi) {
            // Unnamed params get "". A missing "type" throws JSONException.
            name = abi.optString("name", "");
            type = SolidityType.getType(abi.getString("type"));
            indexed = abi.optBoolean("indexed", false);
        }
    }

    /** A function, constructor, fallback or event of the ABI. */
    public static class Function {
        /** "function", "event", "constructor", "fallback" or "receive". */
        public final String type;
        public final String name;
        /** True when calling it changes no state (view or pure). */
        public final boolean constant;
        public final Param[] inputs;
        public final Param[] outputs;

        Function(JSONObject abi) {
            // Entries without a type are treated as functions.
            type = abi.optString("type", "function");
            name = abi.optString("name", "");
            String mutability = abi.optString("stateMutability", "");
            // Older ABIs set "constant", newer ones set stateMutability; either marks the function
            // constant.
            constant = abi.optBoolean("constant", false) || mutability.equals("view") || mutability.equals("pure");
            inputs = params(abi.optJSONArray("inputs"));
            outputs = params(abi.optJSONArray("outputs"));
        }

        private static Param[] params(JSONArray array) {
            // Missing inputs or outputs give an empty array; events, for example, have no outputs.
            Param[] params = new Param[array == null ? 0 : array.length()];
            for (int i = 0; i < params.length; i++) {
                params[i] = new Param(array.getJSONObject(i));
            }
            return params;
        }

        /** name(type1,type2,…) with canonical types. */
        private String formatSignature() {
            StringBuilder signature = new StringBuilder(name).append('(');
            for (int i = 0; i < inputs.length; i++) {
                // The hash covers this exact string, such as transfer(address,uint256): no spaces
                // and no param names.
                signature.append(i > 0 ? "," : "").append(inputs[i].type.getCanonicalName());
            }
            return signature.append(')').toString();
        }

        /** Keccak-256 of the signature: an event's first topic; its first 4 bytes select a function. */
        private byte[] encodeSignatureLong() {
            return HashUtil.sha3(formatSignature().getBytes(StandardCharsets.UTF_8));
        }

        /** The call data: selector and arguments (a constructor or fallback has no selector). */
        public byte[] encode(Object... args) {
            byte[] arguments = SolidityType.encodeTuple(types(inputs), args);
            // Constructors, fallback, receive and events get the bare arguments, with no selector.
            if (!type.equals("function")) {
                return arguments;
            }
            // The selector is the first 4 bytes of the hash. transfer(address,uint256) gives 4 + 2
            // × 32 = 68 bytes.
            return org.bouncycastle.util.Arrays.concatenate(Arrays.copyOf(encodeSignatureLong(), 4), arguments);
        }

        /**
         * Decodes ABI-encoded values (hex, with or without "0x", no selector) into an object keyed by the
         * param names: numbers as decimal strings, addresses and bytes as "0x" hex, arrays as arrays.
         */
        public JSONObject resultToJSON(String hex, Param[] params) {
            // Decoding starts at offset 0, so a hex string that still carries a selector decodes
            // wrongly.
            Object[] values = SolidityType.decodeTuple(types(params), ByteUtil.fromHexString(hex), 0);
            JSONObject result = new JSONObject();
            for (int i = 0; i < params.length; i++) {
                // Params without a name all share the key "", so only the last of them remains.
                result.put(params[i].name, toJson(values[i]));
            }
            return result;
        }

        private static Object toJson(Object value) {
            if (value instanceof BigInteger) {
                // Decimal strings keep the full 256-bit precision of the numbers.
                return value.toString();
            }
            if (value instanceof byte[]) {
                return "0x" + ByteUtil.toHexString((byte[]) value);
            }
            // Nested arrays are converted recursively.
            if (value instanceof Object[]) {
                JSONArray array = new JSONArray();
                for (Object element : (Object[]) value) {
                    array.put(toJson(element));
                }
                return array;
            }
            // Booleans and strings pass through as they are.
            return value;
        }

        private static SolidityType[] types(Param[] params) {
            return Arrays.stream(params).map(p -> p.type).toArray(SolidityType[]::new);
        }
    }

    public static class Contract {
        private final Function[] mFunctions;

        public Contract(String jsonInterface) {
            // Every ABI entry becomes a Function, events included.
            JSONArray abi = new JSONArray(jsonInterface);
            mFunctions = new Function[abi.length()];
            for (int i = 0; i < mFunctions.length; i++) {
                mFunctions[i] = new Function(abi.getJSONObject(i));
            }
        }

        /** The first function (not event) with the name, or null. */
        public Function getByName(String name) {
            for (Function function : mFunctions) {
                // Events are skipped, so an event and a function with the same name do not clash.
                // For overloaded functions, the first in ABI order wins.
                if (!function.type.equals("event") && function.name.equals(name)) {
                    return function;
                }
            }
            return null;
        }

        /** The event whose signature hash is the topic (hex, with or without "0x"), or null. */
        public Function getByTopic(String topic) {
            // The comparison is over all 32 bytes, so the topic must be the full hash, not a
            // 4-byte selector.
            byte[] topicBytes = ByteUtil.fromHexString(topic);
            for (Function function : mFunctions) {
                if (function.type.equals("event") && Arrays.equals(function.encodeSignatureLong(), topicBytes)) {
                    return function;
                }
            }
            return null;
        }
    }
}
