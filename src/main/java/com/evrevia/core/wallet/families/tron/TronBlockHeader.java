/*
 * Holds a block header parsed by Jackson: the raw block data object and the witness signature
 * string. TronBlockInfo nests it under the block_header key. Unknown keys are ignored on read, and
 * null fields are omitted on write.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "raw_data",
        "witness_signature"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronBlockHeader implements Serializable {

    @JsonProperty("raw_data")
    private BlockRawData rawData;
    // Kept as the string from the JSON; nothing here decodes or verifies it.
    @JsonProperty("witness_signature")
    private String witnessSignature;
    // Fixed so that Java-serialized headers stay readable across builds as long as the fields are
    // unchanged.
    private final static long serialVersionUID = -1444027897530799958L;

    @JsonProperty("raw_data")
    public BlockRawData getRawData() {
        return rawData;
    }

    @JsonProperty("raw_data")
    public void setRawData(BlockRawData rawData) {
        this.rawData = rawData;
    }

    @JsonProperty("witness_signature")
    public String getWitnessSignature() {
        return witnessSignature;
    }

    @JsonProperty("witness_signature")
    public void setWitnessSignature(String witnessSignature) {
        this.witnessSignature = witnessSignature;
    }

}
