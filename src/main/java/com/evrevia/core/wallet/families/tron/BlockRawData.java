/*
 * Jackson maps a Tron block header's raw_data JSON onto this bean. Keys it does not list are
 * skipped, absent keys leave their field null, and null fields are dropped when the bean is
 * written back out.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The "raw_data" of a Tron block header: height and time, and the fields a transaction's block
 * reference is built from.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockRawData implements Serializable {

    /**
     * Boxed, so a header without a number reads as null rather than 0; callers must check before
     * unboxing it.
     */
    @JsonProperty("number")
    private Long number;
    @JsonProperty("timestamp")
    private Long timestamp;
    @JsonProperty("parentHash")
    private String parentHash;
    @JsonProperty("txTrieRoot")
    private String txTrieRoot;
    /**
     * The JSON key is snake_case, and the same annotation on the getter keeps field and getter as
     * one property.
     */
    @JsonProperty("witness_address")
    private String witnessAddress;
    /**
     * Typed as Number, so Jackson stores whichever numeric type it reads and callers convert it
     * themselves.
     */
    @JsonProperty("version")
    private Number version;
    private final static long serialVersionUID = 5027446718862377421L;

    @JsonProperty("number")
    public Long getNumber() {
        return number;
    }

    @JsonProperty("timestamp")
    public Long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("parentHash")
    public String getParentHash() {
        return parentHash;
    }

    @JsonProperty("txTrieRoot")
    public String getTxTrieRoot() {
        return txTrieRoot;
    }

    @JsonProperty("witness_address")
    public String getWitnessAddress() {
        return witnessAddress;
    }

    @JsonProperty("version")
    public Number getVersion() {
        return version;
    }
}
