package com.evrevia.core.coins.eth.util;

public class RLPItem implements RLPElement {
    private final byte[] mRLPData;

    RLPItem(byte[] rlpData) {
        mRLPData = rlpData;
    }

    /** The item's payload, or null when it is empty. */
    @Override
    public byte[] getRLPData() {
        // The empty string 0x80, as used for zero or for no receiver, comes back as null.
        return mRLPData.length == 0 ? null : mRLPData;
    }
}
