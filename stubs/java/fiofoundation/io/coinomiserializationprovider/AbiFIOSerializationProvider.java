// Stands in for the unpublished fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider (a wrapper
// of a native ABI serializer): EOSIO binary serialization of JSON values from ABIs and back, for the types FIO
// transactions use (bool, integers, varuint32, name, string, bytes, time_point_sec, structs, aliases, T[] and T?).
package fiofoundation.io.coinomiserializationprovider;

import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AbiFIOSerializationProvider implements ISerializationProvider {
    private static final String NAME_CHARS = ".12345abcdefghijklmnopqrstuvwxyz";
    private static final Map<String, Integer> INTEGER_SIZES = Map.of("uint8", 1, "int8", 1, "uint16", 2,
            "int16", 2, "uint32", 4, "int32", 4, "uint64", 8, "int64", 8);
    /** The EOSIO transaction, and FIO's content of recordobt (encrypted for the payee) and newfundsreq (the payer). */
    private static final String BUILT_IN_ABI = abi(
            "permission_level actor:name permission:name",
            "action account:name name:name authorization:permission_level[] data:bytes",
            "extension type:uint16 data:bytes",
            "transaction expiration:time_point_sec ref_block_num:uint16 ref_block_prefix:uint32"
                    + " max_net_usage_words:varuint32 max_cpu_usage_ms:uint8 delay_sec:varuint32"
                    + " context_free_actions:action[] actions:action[] transaction_extensions:extension[]",
            "record_obt_data_content payer_public_address:string payee_public_address:string amount:string"
                    + " chain_code:string token_code:string status:string obt_id:string memo:string?"
                    + " hash:string? offline_url:string?",
            "new_funds_content payee_public_address:string amount:string chain_code:string token_code:string"
                    + " memo:string? hash:string? offline_url:string?");

    @Override
    public String deserializeAbi(byte[] rawAbi) {
        // Only the version, types, structs and actions are read here, and each action's ricardian
        // contract is skipped. EOSIO's binary ABI reader goes on to tables, ricardian clauses,
        // error messages, extensions and variants. This stub leaves those bytes unread, so they
        // never reach the returned JSON.
        ByteBuffer in = ByteBuffer.wrap(rawAbi).order(ByteOrder.LITTLE_ENDIAN);
        JSONObject abi = new JSONObject().put("version", readString(in));
        JSONArray types = new JSONArray();
        for (long i = readVarUint(in); i > 0; i--) {
            types.put(new JSONObject().put("new_type_name", readString(in)).put("type", readString(in)));
        }
        JSONArray structs = new JSONArray();
        for (long i = readVarUint(in); i > 0; i--) {
            JSONObject struct = new JSONObject().put("name", readString(in)).put("base", readString(in));
            JSONArray fields = new JSONArray();
            for (long j = readVarUint(in); j > 0; j--) {
                fields.put(new JSONObject().put("name", readString(in)).put("type", readString(in)));
            }
            structs.put(struct.put("fields", fields));
        }
        JSONArray actions = new JSONArray();
        for (long i = readVarUint(in); i > 0; i--) {
            actions.put(new JSONObject().put("name", nameToString(in.getLong())).put("type", readString(in)));
            readString(in); // ricardian_contract
        }
        return abi.put("types", types).put("structs", structs).put("actions", actions).toString();
    }

    @Override
    public byte[] serialize(String abi, String type, String json) {
        Map<String, String> aliases = new HashMap<>();
        Map<String, JSONObject> structs = new HashMap<>();
        readDefinitions(abi, aliases, structs);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, aliases, structs, type, new JSONTokener(json).nextValue());
        return out.toByteArray();
    }

    @Override
    public String deserialize(String abi, String type, byte[] data) {
        Map<String, String> aliases = new HashMap<>();
        Map<String, JSONObject> structs = new HashMap<>();
        readDefinitions(abi, aliases, structs);
        return JSONObject.valueToString(read(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), aliases, structs,
                type));
    }

    /** The aliases (types, and actions for their data types) and the structs of an ABI ("" for the built-in one). */
    private static void readDefinitions(String abi, Map<String, String> aliases, Map<String, JSONObject> structs) {
        JSONObject definition = new JSONObject(abi.isEmpty() ? BUILT_IN_ABI : abi);
        for (Object alias : definition.optJSONArray("types", new JSONArray())) {
            aliases.put(((JSONObject) alias).getString("new_type_name"), ((JSONObject) alias).getString("type"));
        }
        for (Object action : definition.optJSONArray("actions", new JSONArray())) {
            aliases.put(((JSONObject) action).getString("name"), ((JSONObject) action).getString("type"));
        }
        for (Object struct : definition.getJSONArray("structs")) {
            structs.put(((JSONObject) struct).getString("name"), (JSONObject) struct);
        }
    }

    private static void write(ByteArrayOutputStream out, Map<String, String> aliases, Map<String, JSONObject> structs,
                              String type, Object value) {
        boolean present = value != null && value != JSONObject.NULL;
        if (type.endsWith("?")) {
            out.write(present ? 1 : 0);
            if (present) {
                write(out, aliases, structs, type.substring(0, type.length() - 1), value);
            }
            return;
        }
        if (!present) {
            throw new IllegalArgumentException("No value of type " + type);
        }
        if (type.endsWith("[]")) {
            JSONArray items = (JSONArray) value;
            writeVarUint(out, items.length());
            for (Object item : items) {
                write(out, aliases, structs, type.substring(0, type.length() - 2), item);
            }
        } else if (structs.containsKey(type)) {
            JSONObject struct = structs.get(type);
            if (!struct.optString("base").isEmpty()) {
                write(out, aliases, structs, struct.getString("base"), value);
            }
            for (Object field : struct.getJSONArray("fields")) {
                String name = ((JSONObject) field).getString("name");
                write(out, aliases, structs, ((JSONObject) field).getString("type"), ((JSONObject) value).opt(name));
            }
        } else if (aliases.containsKey(type)) {
            write(out, aliases, structs, aliases.get(type), value);
        } else if (INTEGER_SIZES.containsKey(type)) {
            // Numbers out of range are cut to their low bytes without an error: 300 as uint8 is
            // 0x12C, so only 0x2C is written. EOSIO serializers reject such values instead.
            writeInteger(out, new BigInteger(value.toString()).longValue(), INTEGER_SIZES.get(type));
        } else if (type.equals("bool")) {
            out.write((Boolean) value ? 1 : 0);
        } else if (type.equals("varuint32")) {
            // No 32-bit limit is checked: any long is written in 7-bit groups, and readVarUint
            // reads groups until a byte without the high bit. EOSIO rejects a varuint32 above 2^32
            // − 1.
            writeVarUint(out, Long.parseLong(value.toString()));
        } else if (type.equals("name")) {
            writeInteger(out, stringToName(value.toString()), 8);
        } else if (type.equals("time_point_sec")) {
            writeInteger(out, LocalDateTime.parse(value.toString()).toEpochSecond(ZoneOffset.UTC), 4);
        } else if (type.equals("string") || type.equals("bytes")) {
            byte[] bytes = type.equals("string") ? value.toString().getBytes(StandardCharsets.UTF_8)
                    : Hex.decode(value.toString());
            writeVarUint(out, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else {
            // Any other type falls through to here and throws, for example asset, symbol,
            // public_key, checksum256, float64, int128, variants and binary extensions (T$). EOSIO
            // serializers handle all of these.
            throw new IllegalArgumentException("Unknown ABI type " + type);
        }
    }

    /** The value that write wrote: integers as numbers, uint64 unsigned, bytes in hexadecimal, absent T? as null. */
    private static Object read(ByteBuffer in, Map<String, String> aliases, Map<String, JSONObject> structs,
                               String type) {
        if (type.endsWith("?")) {
            return in.get() != 0 ? read(in, aliases, structs, type.substring(0, type.length() - 1)) : JSONObject.NULL;
        }
        if (type.endsWith("[]")) {
            JSONArray items = new JSONArray();
            for (long i = readVarUint(in); i > 0; i--) {
                items.put(read(in, aliases, structs, type.substring(0, type.length() - 2)));
            }
            return items;
        } else if (structs.containsKey(type)) {
            JSONObject struct = structs.get(type);
            JSONObject value = struct.optString("base").isEmpty() ? new JSONObject()
                    : (JSONObject) read(in, aliases, structs, struct.getString("base"));
            for (Object field : struct.getJSONArray("fields")) {
                value.put(((JSONObject) field).getString("name"),
                        read(in, aliases, structs, ((JSONObject) field).getString("type")));
            }
            return value;
        } else if (aliases.containsKey(type)) {
            return read(in, aliases, structs, aliases.get(type));
        } else if (INTEGER_SIZES.containsKey(type)) {
            int bits = 8 * INTEGER_SIZES.get(type);
            long value = readInteger(in, bits / 8);
            return type.startsWith("u") ? new BigInteger(Long.toUnsignedString(value))
                    : BigInteger.valueOf(value << (64 - bits) >> (64 - bits));
        } else if (type.equals("bool")) {
            return in.get() != 0;
        } else if (type.equals("varuint32")) {
            return readVarUint(in);
        } else if (type.equals("name")) {
            return nameToString(in.getLong());
        } else if (type.equals("time_point_sec")) {
            return LocalDateTime.ofEpochSecond(readInteger(in, 4), 0, ZoneOffset.UTC)
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } else if (type.equals("string")) {
            return readString(in);
        } else if (type.equals("bytes")) {
            byte[] bytes = new byte[(int) readVarUint(in)];
            in.get(bytes);
            return Hex.toHexString(bytes);
        }
        throw new IllegalArgumentException("Unknown ABI type " + type);
    }

    private static void writeInteger(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static long readInteger(ByteBuffer in, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value |= (in.get() & 0xffL) << (8 * i);
        }
        return value;
    }

    private static void writeVarUint(ByteArrayOutputStream out, long value) {
        for (; value >= 0x80; value >>>= 7) {
            out.write((int) (value & 0x7f) | 0x80);
        }
        out.write((int) value);
    }

    private static long readVarUint(ByteBuffer in) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[(int) readVarUint(in)];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** An EOSIO name: up to 13 characters of 5 bits from the top of 64 bits (the 13th of 4 bits). */
    private static long stringToName(String name) {
        long value = 0;
        for (int i = 0; i < 13; i++) {
            long c = i < name.length() ? NAME_CHARS.indexOf(name.charAt(i)) : 0;
            if (c < 0 || name.length() > 13) {
                throw new IllegalArgumentException("Not an EOSIO name: " + name);
            }
            // The 13th character is masked to 4 bits, so a letter after 'j' in that place is
            // silently changed: 'k', at index 16, becomes '.' (0). EOSIO rejects such a name
            // instead.
            value |= i < 12 ? (c & 0x1f) << (64 - 5 * (i + 1)) : c & 0x0f;
        }
        return value;
    }

    private static String nameToString(long value) {
        char[] name = new char[13];
        for (int i = 12; i >= 0; i--) {
            int bits = i == 12 ? 4 : 5;
            name[i] = NAME_CHARS.charAt((int) (value & ((1 << bits) - 1)));
            value >>>= bits;
        }
        return new String(name).replaceAll("\\.+$", "");
    }

    /** An ABI (JSON) of structs each written "name field:type field:type...". */
    public static String abi(String... structs) {
        JSONArray definitions = new JSONArray();
        for (String struct : structs) {
            String[] parts = struct.split(" ");
            JSONArray fields = new JSONArray();
            for (int i = 1; i < parts.length; i++) {
                String[] field = parts[i].split(":");
                fields.put(new JSONObject().put("name", field[0]).put("type", field[1]));
            }
            definitions.put(new JSONObject().put("name", parts[0]).put("base", "").put("fields", fields));
        }
        return new JSONObject().put("structs", definitions).toString();
    }
}
