package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of walletsolidity/gettransactioninfobyid: the block a transaction is in, and its cost. The chain
 * answers {} for a transaction in no block yet: its block number is then -1.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronTransactionInfo {

    @JsonProperty("id")
    private String id;
    @JsonProperty("fee")
    private Long fee;
    /**
     * The -1 stays when the chain answers {}, so -1 means no block yet.
     */
    @JsonProperty("blockNumber")
    private Long blockNumber = -1L;
    @JsonProperty("blockTimeStamp")
    private Long blockTimeStamp;
    @JsonProperty("receipt")
    private Receipt receipt;

    public String getId() {
        return id;
    }

    public Long getBlockNumber() {
        return blockNumber;
    }

    /**
     * This is null while the transaction is in no block.
     */
    public Long getBlockTimeStamp() {
        return blockTimeStamp;
    }
}
