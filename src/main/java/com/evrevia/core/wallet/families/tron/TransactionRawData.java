package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A transaction's raw_data: its contracts, block reference and times. Every field of the signed raw data is kept,
 * as TronBroadcastTx sends it back to the chain.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionRawData {

    /**
     * ignoreUnknown drops every key that is not declared here. A raw_data key must therefore be
     * declared to survive being read and sent back.
     */
    @JsonProperty("contract")
    private List<Contract> contract;
    @JsonProperty("ref_block_bytes")
    private String refBlockBytes;
    @JsonProperty("ref_block_hash")
    private String refBlockHash;
    @JsonProperty("expiration")
    private Long expiration;
    @JsonProperty("timestamp")
    private Long timestamp;

    public List<Contract> getContract() {
        return contract;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
