/*
 * Holds a collectible contract's address, name, symbol and image URL as Jackson maps them from
 * snake_case JSON keys; any other key in the input is ignored rather than causing an error.
 */
package com.evrevia.core.services.collectibles;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectibleContract {
    @JsonProperty("address")
    private String address;

    @JsonProperty("name")
    private String name;

    @JsonProperty("symbol")
    private String symbol;

    @JsonProperty("image_url")
    private String imageUrl;
}
