/*
 * Jackson model of a domain record: its address map and its metadata, with unknown properties
 * ignored and null fields left out when written.
 */
package com.evrevia.core.services.zilliqa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Domain implements Serializable {
    private static final long serialVersionUID = 8770452506919784654L;
    @JsonProperty("addresses")
    public Addresses addresses;
    @JsonProperty("meta")
    public Meta meta;
}
