package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A page of the TronGrid API: its items, and in meta the fingerprint of the next page (none on the last). */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TronPagedList<T> {

    @JsonProperty("data")
    private List<T> data;
    @JsonProperty("meta")
    private Meta meta;

    /**
     * This is null when the answer has no data key.
     */
    public List<T> getData() {
        return data;
    }

    public Meta getMeta() {
        return meta;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Meta {
        @JsonProperty("at")
        private Long at;
        @JsonProperty("fingerprint")
        private String fingerprint;
        @JsonProperty("page_size")
        private Integer pageSize;

        /**
         * This is null on the last page, which ends paging.
         */
        public String getFingerprint() {
            return fingerprint;
        }
    }
}
