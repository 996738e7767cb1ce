/*
 * Holds the top level of a block record parsed by Jackson: the block id string and its header,
 * which in turn holds the raw data and witness signature. Unknown keys are ignored, so only these
 * two fields are kept from a full block response.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "blockID",
        "block_header"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronBlockInfo implements Serializable {

    // The key is blockID in camel case, unlike block_header beside it, so the annotation must keep
    // this exact spelling.
    @JsonProperty("blockID")
    private String blockID;
    // Null if the response has no block_header key.
    @JsonProperty("block_header")
    private TronBlockHeader blockHeader;
    private final static long serialVersionUID = -3813554964256206391L;

    @JsonProperty("blockID")
    public String getBlockID() {
        return blockID;
    }

    @JsonProperty("blockID")
    public void setBlockID(String blockID) {
        this.blockID = blockID;
    }

    @JsonProperty("block_header")
    public TronBlockHeader getBlockHeader() {
        return blockHeader;
    }

    @JsonProperty("block_header")
    public void setBlockHeader(TronBlockHeader blockHeader) {
        this.blockHeader = blockHeader;
    }

}
