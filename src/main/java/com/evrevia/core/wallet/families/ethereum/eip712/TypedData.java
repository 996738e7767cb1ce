/*
 * Computes the EIP-712 signing hash of typed data that Jackson fills from JSON, and renders the
 * data for display. hashToSign hashes the domain under the fixed domain type and the message under
 * primaryType through hashStruct. hashStruct writes the hash of encodeType's signature string,
 * then encodeValue of each field in declared order, and hashes the result. encodeValue recurses
 * into arrays and nested structs, so the types object must list every struct reachable from both
 * roots.
 */
package com.evrevia.core.wallet.families.ethereum.eip712;

import com.evrevia.core.coins.eth.SolidityType;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.eth.util.ByteUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * EIP-712 typed structured data, as eth_signTypedData carries it: {types, primaryType, domain, message}.
 * Atomic values are encoded as the Solidity ABI does; addresses and bytes may come without "0x".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TypedData {
    /**
     * fields reads this struct's members from the dedicated EIP712Domain getter of Types, not from
     * the additional-properties map.
     */
    private static final String DOMAIN_TYPE = "EIP712Domain";

    private Types types;
    private String primaryType;
    private Map<String, Object> domain;
    private Map<String, Object> message;

    public Types getTypes() {
        return types;
    }

    public void setTypes(Types types) {
        this.types = types;
    }

    public String getPrimaryType() {
        return primaryType;
    }

    public void setPrimaryType(String primaryType) {
        this.primaryType = primaryType;
    }

    public Map<String, Object> getDomain() {
        return domain;
    }

    public void setDomain(Map<String, Object> domain) {
        this.domain = domain;
    }

    public Map<String, Object> getMessage() {
        return message;
    }

    public void setMessage(Map<String, Object> message) {
        this.message = message;
    }

    /** keccak256(0x19 0x01 ‖ hashStruct(domain) ‖ hashStruct(message)): the hash that is signed. */
    public byte[] hashToSign() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two prefix bytes come before the two 32-byte struct hashes, so the hashed preimage
        // is 66 bytes long.
        out.write(0x19);
        out.write(0x01);
        out.writeBytes(hashStruct(DOMAIN_TYPE, domain));
        out.writeBytes(hashStruct(primaryType, message));
        return HashUtil.sha3(out.toByteArray());
    }

    private List<TypesProperty> fields(String type) {
        // This is null for any name that is not a struct, such as uint256 or address; dependencies
        // and encodeValue use that null to tell atomic types from structs.
        return DOMAIN_TYPE.equals(type) ? types.getEIP712Domain() : types.getAdditionalProperties().get(type);
    }

    /** The struct types that type refers to, itself included. */
    private void dependencies(String type, Set<String> found) {
        // Cutting at the first '[' makes "Person[]", "Person[2]" and "Person[][]" all count as the
        // struct Person.
        String base = type.contains("[") ? type.substring(0, type.indexOf('[')) : type;
        // found.add returns false for a type already seen, which stops the recursion when structs
        // refer to each other.
        if (fields(base) != null && found.add(base)) {
            for (TypesProperty property : fields(base)) {
                dependencies(property.getType(), found);
            }
        }
    }

    /** "Type(t1 n1,t2 n2)" for the type, then for its dependencies in name order. */
    String encodeType(String type) {
        // A TreeSet sorts names by char code, so uppercase names sort before lowercase ones.
        Set<String> dependencies = new TreeSet<>();
        dependencies(type, dependencies);
        // The root type is taken out of the sorted set and put first, e.g. "Mail(Person
        // from,Person to,string contents)Person(string name,address wallet)".
        dependencies.remove(type);
        List<String> ordered = new ArrayList<>();
        ordered.add(type);
        ordered.addAll(dependencies);
        StringBuilder encoded = new StringBuilder();
        for (String struct : ordered) {
            encoded.append(struct).append('(');
            List<TypesProperty> fields = fields(struct);
            for (int i = 0; i < fields.size(); i++) {
                encoded.append(i > 0 ? "," : "").append(fields.get(i).getType()).append(' ').append(fields.get(i).getName());
            }
            encoded.append(')');
        }
        return encoded.toString();
    }

    private byte[] hashStruct(String type, Map<String, Object> data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(HashUtil.sha3(encodeType(type).getBytes(StandardCharsets.UTF_8)));
        // Each value is looked up by field name, so members follow the declared type order and the
        // order of the map's entries has no effect.
        for (TypesProperty property : fields(type)) {
            out.writeBytes(encodeValue(property.getType(), data.get(property.getName())));
        }
        return HashUtil.sha3(out.toByteArray());
    }

    @SuppressWarnings("unchecked")
    private byte[] encodeValue(String type, Object value) {
        // For an array, each element is encoded with the type minus its last bracket pair
        // (elements of "uint8[][]" are "uint8[]"), and the concatenation is hashed.
        if (type.endsWith("]")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object element : (List<Object>) value) {
                out.writeBytes(encodeValue(type.substring(0, type.lastIndexOf('[')), element));
            }
            return HashUtil.sha3(out.toByteArray());
        }
        // A nested struct contributes its own 32-byte hashStruct, not its encoded fields.
        if (fields(type) != null) {
            return hashStruct(type, (Map<String, Object>) value);
        }
        switch (type) {
            case "string":
                return HashUtil.sha3(value.toString().getBytes(StandardCharsets.UTF_8));
            case "bytes":
                return HashUtil.sha3(ByteUtil.fromHexString(value.toString()));
            default:
                // All other atomic types are encoded by SolidityType, looked up by the type name.
                return SolidityType.getType(type).encode(value);
        }
    }

    /** What the user is asked to sign: the domain name, the primary type and the message. */
    @Override
    public String toString() {
        String text;
        try {
            // Gives pretty-printed JSON of the message, or the map's toString if Jackson fails.
            text = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(message);
        } catch (JsonProcessingException e) {
            text = String.valueOf(message);
        }
        // The first line holds the domain name and is left out when the domain or its name is
        // absent.
        Object name = domain != null ? domain.get("name") : null;
        return (name != null ? name + "\n" : "") + primaryType + " " + text;
    }
}
