package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The result of a transaction's contract as the chain lists it, e.g. SUCCESS, and its fee. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ret {

    @JsonProperty("contractRet")
    private String contractRet;
    /**
     * This is null when the chain lists no fee.
     */
    @JsonProperty("fee")
    private Long fee;
}
