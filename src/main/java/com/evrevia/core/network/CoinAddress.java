/*
 * Pairs a non-null coin type with its servers, held as an immutable list.
 */
package com.evrevia.core.network;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The servers of one coin type.
 */
public class CoinAddress {
    private final CoinType mType;
    private final List<ServerAddress> mAddresses;

    public CoinAddress(CoinType type, ServerAddress... addresses) {
        mType = Preconditions.checkNotNull(type);
        // Copying the varargs array keeps later changes to the caller's array out of this list; an
        // empty array is accepted here.
        mAddresses = ImmutableList.copyOf(addresses);
    }

    public CoinType getType() {
        return mType;
    }

    public List<ServerAddress> getAddresses() {
        return mAddresses;
    }
}
