/*
 * Wraps an actor name as a FIO address: the name is kept as the address string, and the address
 * has no byte value.
 */
package com.evrevia.core.wallet.families.fio;

import com.evrevia.core.coins.CoinType;

public class FioActorAddress extends FioAddress {

    public FioActorAddress(CoinType coinType, String actor) {
        this.mCoinType = coinType;
        mAddress = actor;
    }

    @Override
    public byte[] getValue() {
        return new byte[0];
    }

    public String getActorString() {
        return mAddress;
    }
}
