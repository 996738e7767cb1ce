/*
 * Holds one collectible token as Jackson reads it from JSON with snake_case keys; unknown keys are
 * skipped instead of failing the read.
 */
package com.evrevia.core.services.collectibles;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectibleAsset {
    @JsonProperty("token_id")
    private String tokenId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("image_url")
    private String imageUrl;
}
