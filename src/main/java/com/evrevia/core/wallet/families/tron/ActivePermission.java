package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An active permission of an account: an owner-like permission limited to the contract types in operations. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivePermission extends OwnerPermission {

    /**
     * The operations value is kept as the chain sends it and is not decoded here.
     */
    @JsonProperty("operations")
    private String operations;
    private final static long serialVersionUID = -5731205318532398047L;
}
