package com.evrevia.core.wallet.families.fio.pojos.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The body of the history node's /v1/history/get_transaction call. */
public class FioTransactionRequest {
    /**
     * Serialized as {"id": ...}. It is built from the constructor only.
     */
    @JsonProperty("id")
    private String id;

    public FioTransactionRequest(String id) {
        this.id = id;
    }
}
