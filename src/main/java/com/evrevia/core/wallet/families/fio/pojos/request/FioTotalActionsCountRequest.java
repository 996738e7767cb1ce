/*
 * JSON request body with just an account name; the constructor fixes pos at -1, and a caller can
 * change it only through setPosition. The fields are written under account_name and pos.
 */
package com.evrevia.core.wallet.families.fio.pojos.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FioTotalActionsCountRequest {
    @JsonProperty("account_name")
    private String accountName;
    @JsonProperty("pos")
    private long position;

    public FioTotalActionsCountRequest(String accountName) {
        this.accountName = accountName;
        this.position = -1;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

}
