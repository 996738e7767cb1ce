package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The answer of wallet/broadcasttransaction: result true, or an error code and message without result. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronBroadcastTxResult {

    @JsonProperty("result")
    private Boolean result;
    @JsonProperty("txid")
    private String txid;
    @JsonProperty("code")
    private String code;
    @JsonProperty("message")
    private String message;

    /**
     * This is null on an error answer, which has code and message instead of result.
     */
    public Boolean getResult() {
        return result;
    }
}
