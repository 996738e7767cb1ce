/*
 * Holds a domain's addresses as a flat map of names to strings, which Jackson fills from whatever
 * properties the JSON object carries and writes back out as the same top-level properties.
 */
package com.evrevia.core.services.zilliqa;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Addresses implements Serializable {
    private static final long serialVersionUID = 1930319357025916930L;
    private Map<String, String> addresses = new HashMap<>();

    @JsonAnyGetter
    public Map<String, String> getAddresses() {
        return addresses;
    }

    @JsonAnySetter
    public void setAddresses(String name, Object value) {
        // Each value is stored through toString, so numbers or nested objects become strings.
        addresses.put(name, value.toString());
    }

    /**
     * The symbol is upper-cased but stored keys are not, so {"BTC":"x"} is found by
     * getAddress("btc") while a key sent as "btc" is never found.
     */
    public String getAddress(String symbol) {
        return addresses.get(symbol.toUpperCase());
    }
}
