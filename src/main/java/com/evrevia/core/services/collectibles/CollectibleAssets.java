/*
 * Jackson model for a response that wraps a list under the "assets" key; any other property in the
 * JSON is ignored on read.
 */
package com.evrevia.core.services.collectibles;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectibleAssets {
    @JsonProperty("assets")
    private List<CollectibleAsset> assets;

    public List<CollectibleAsset> getAssets() {
        return assets;
    }

    public void setAssets(List<CollectibleAsset> assets) {
        this.assets = assets;
    }
}
