/*
 * Jackson model of a domain's metadata, ignoring unknown properties on read and leaving null
 * fields out on write.
 */
package com.evrevia.core.services.zilliqa;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Meta implements Serializable {
    private static final long serialVersionUID = -5927617612537401283L;

    @JsonProperty("ttl")
    public int ttl;
    @JsonProperty("owner")
    public String owner;
    @JsonProperty("type")
    public String type;
}
