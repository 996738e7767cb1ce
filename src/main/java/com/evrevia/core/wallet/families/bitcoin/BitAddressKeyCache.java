/*
 * Adapts the generic address-key cache to Bitcoin-style coins by building each address with
 * BitAddress.from for the cache's coin type, key scheme and key.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.AddressKeyCache;
import com.evrevia.core.wallet.KeyScheme;

import org.bitcoinj.core.ECKey;

public class BitAddressKeyCache extends AddressKeyCache<ECKey, BitAddress> {
    public BitAddressKeyCache(CoinType type) {
        super(type);
    }

    @Override
    protected BitAddress createAddressFrom(KeyScheme scheme, ECKey key) {
        return BitAddress.from(type, scheme, key);
    }
}
