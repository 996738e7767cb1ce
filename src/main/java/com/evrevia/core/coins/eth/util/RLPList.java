/*
 * Holds a decoded RLP list's elements in order, plus the raw encoding that RLP sets while decoding
 * it.
 */
package com.evrevia.core.coins.eth.util;

import java.util.ArrayList;

public class RLPList extends ArrayList<RLPElement> implements RLPElement {
    private byte[] mRLPData;

    /**
     * Package-private, so only RLP-package code sets it. Otherwise getRLPData returns null.
     */
    void setRLPData(byte[] rlpData) {
        mRLPData = rlpData;
    }

    /** The whole encoded list, header included. */
    @Override
    public byte[] getRLPData() {
        return mRLPData;
    }
}
