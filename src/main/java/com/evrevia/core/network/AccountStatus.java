package com.evrevia.core.network;

import javax.annotation.Nullable;

/**
 * A wrapper class for transferring account status together with possible
 * invoking account details or service details.
 */
public final class AccountStatus {
    /**
     * A null status is allowed and returned unchanged by getStatus.
     */
    @Nullable
    final String mStatus;

    /**
     * Account type dependent account details
     */
    private Object mInfo;

    /**
     * Account info stays null until setAccountInfo is called.
     */
    public AccountStatus(@Nullable String status) {
        mStatus = status;
    }

    public AccountStatus(@Nullable String status, Object info) {
        mStatus = status;
        mInfo = info;
    }

    @Nullable
    public String getStatus() {
        return mStatus;
    }

    public void setAccountInfo(Object info) {
        mInfo = info;
    }

    public Object getAccountInfo() {
        return mInfo;
    }
}
