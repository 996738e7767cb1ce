package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A contract of a transaction: its type name, e.g. TransferContract, and its parameter. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contract {

    @JsonProperty("type")
    private String type;
    /**
     * The parameter in its JSON form, as TronUtils prints it: {value, type_url}.
     */
    @JsonProperty("parameter")
    private Parameter parameter;

    public String getType() {
        return type;
    }

    public Parameter getParameter() {
        return parameter;
    }
}
