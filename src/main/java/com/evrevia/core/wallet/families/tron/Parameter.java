/*
 * Holds a contract parameter parsed by Jackson: a type_url string plus a nested Value object with
 * the contract's own fields. Unknown keys are ignored on read, and null fields are dropped on
 * write.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "type_url",
        "value"
})
@JsonIgnoreProperties(ignoreUnknown = true) public class Parameter {

    @JsonProperty("type_url")
    private String typeUrl;
    // Left null if the JSON has no value key. Under NON_NULL inclusion it is then also omitted
    // when written back, so callers of getValue() must handle null.
    @JsonProperty("value")
    private Value value;

    @JsonProperty("type_url")
    public String getTypeUrl() {
        return typeUrl;
    }

    @JsonProperty("type_url")
    public void setTypeUrl(String typeUrl) {
        this.typeUrl = typeUrl;
    }

    @JsonProperty("value")
    public Value getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(Value value) {
        this.value = value;
    }

}
