package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The answer of v1/accounts/{address}: the account's info, none while the chain does not know it. */
public class TronAccountInfoRequest extends TronPagedList<TronAccountInfo> {

    /**
     * The answer's own success flag, kept apart from its data.
     */
    @JsonProperty("success")
    private Boolean success;
}
