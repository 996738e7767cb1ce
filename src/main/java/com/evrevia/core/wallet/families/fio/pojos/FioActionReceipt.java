package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The receipt of an action trace; FIO puts the action's result in it as a JSON string. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioActionReceipt {
    /**
     * The text still has to be parsed, for instance into FioReceiptResponse. It is not nested JSON
     * here.
     */
    @JsonProperty("response")
    private String response;

    public String getResponse() {
        return response;
    }
}
