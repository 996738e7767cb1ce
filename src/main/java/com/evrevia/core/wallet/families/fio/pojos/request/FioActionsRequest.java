/*
 * JSON request body naming an account plus pos and offset values, written under the keys
 * account_name, pos and offset by the field annotations. All three values are supplied together
 * through the constructor.
 */
package com.evrevia.core.wallet.families.fio.pojos.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FioActionsRequest {
    @JsonProperty("account_name")
    private String accountName;
    /**
     * Both numbers are passed through unchanged; nothing here limits their range.
     */
    @JsonProperty("pos")
    private long position;
    @JsonProperty("offset")
    private long offset;

    public FioActionsRequest(String accountName, long position, long offset) {
        this.accountName = accountName;
        this.position = position;
        this.offset = offset;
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

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

}
