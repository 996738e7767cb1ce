/*
 * Jackson reads one entry of the v1/assets list into this bean, skipping keys it does not list and
 * leaving null fields out on output.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A TRC10 token as v1/assets lists it. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronAsset implements Serializable {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("abbr")
    private String abbr;
    /** Decimals; the chain leaves it out for tokens without. */
    @JsonProperty("precision")
    private Number precision = 0;
    private final static long serialVersionUID = 4512980617409185317L;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Bound to abbr, so the symbol is read and written under that key only, and no symbol key
     * appears.
     */
    @JsonProperty("abbr")
    public String getSymbol() {
        return abbr;
    }

    /**
     * This is 0 when the JSON has no precision key, but null when the key is present with an
     * explicit null.
     */
    public Number getPrecision() {
        return precision;
    }
}
