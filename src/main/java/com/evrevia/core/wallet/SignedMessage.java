package com.evrevia.core.wallet;

import javax.annotation.Nullable;

/**
 * A message to sign with the key of an address; the account fills in the signature.
 */
public class SignedMessage {
    private final String mAddress;
    private final String mMessage;
    @Nullable private String mSignature;

    public SignedMessage(String address, String message) {
        mAddress = address;
        mMessage = message;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getMessage() {
        return mMessage;
    }

    /** The signature, or null while the message is not signed. */
    @Nullable
    public String getSignature() {
        return mSignature;
    }

    /**
     * Set by the account after signing; until then getSignature returns null.
     */
    public void setSignature(String signature) {
        mSignature = signature;
    }
}
