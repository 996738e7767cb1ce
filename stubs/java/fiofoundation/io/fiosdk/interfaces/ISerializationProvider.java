// Stands in for the FIO SDK's (fiosdk_kotlin) ISerializationProvider: EOSIO binary serialization driven by ABIs
// (JSON to bytes and back).
package fiofoundation.io.fiosdk.interfaces;

public interface ISerializationProvider {
    /** The JSON form (abi_def) of a binary ABI as /v1/chain/get_raw_abi serves it. */
    String deserializeAbi(byte[] rawAbi);

    /**
     * The binary form of a JSON value of an ABI type. abi: a contract's ABI (JSON), where action names also stand
     * for their data types; or "" for the transaction's types and FIO's encrypted content types.
     */
    byte[] serialize(String abi, String type, String json);

    /** The JSON value of an ABI type that serialize gave these bytes for (abi as there). */
    String deserialize(String abi, String type, byte[] data);
}
