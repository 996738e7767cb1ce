package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The result of a FIO action, in its receipt: the fee collected (in SUFs). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioReceiptResponse {
    /**
     * Whole SUFs as a long. A missing fee_collected leaves 0.
     */
    @JsonProperty("fee_collected")
    private long feeCollected;

    public long getFeeCollected() {
        return feeCollected;
    }
}
