package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** An account's balance of a TRC10 token: key is the token id, value the amount in its smallest unit. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetV2 implements Serializable {

    @JsonProperty("key")
    private String key;
    /**
     * This is null when the answer has no value key.
     */
    @JsonProperty("value")
    private Long value;
    /**
     * Changing this breaks Java deserialization of instances stored with the old value.
     */
    private final static long serialVersionUID = -2287516419376236503L;

    public String getKey() {
        return key;
    }

    public Long getValue() {
        return value;
    }
}
