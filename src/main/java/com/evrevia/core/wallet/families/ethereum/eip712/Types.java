/*
 * Maps a JSON object whose "EIP712Domain" key is read into a dedicated list field. Every other
 * key, each also holding a list of TypesProperty, is collected by the Jackson any-setter into a
 * map and written back out flat beside it by the any-getter. Serialization writes EIP712Domain
 * first and omits it when null.
 */
package com.evrevia.core.wallet.families.ethereum.eip712;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "EIP712Domain"
})
public class Types {

    @JsonProperty("EIP712Domain")
    private List<TypesProperty> eIP712Domain = null;
    @JsonIgnore
    private Map<String, List<TypesProperty>> additionalProperties = new HashMap<String, List<TypesProperty>>();

    @JsonProperty("EIP712Domain")
    public List<TypesProperty> getEIP712Domain() {
        return eIP712Domain;
    }

    @JsonProperty("EIP712Domain")
    public void setEIP712Domain(List<TypesProperty> eIP712Domain) {
        this.eIP712Domain = eIP712Domain;
    }

    public Types withEIP712Domain(List<TypesProperty> eIP712Domain) {
        this.eIP712Domain = eIP712Domain;
        return this;
    }

    @JsonAnyGetter
    public Map<String, List<TypesProperty>> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, List<TypesProperty> value) {
        this.additionalProperties.put(name, value);
    }

    public Types withAdditionalProperty(String name, List<TypesProperty> value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
