/*
 * Caches the key-to-address conversion separately for each KeyScheme, calling the subclass hook
 * only the first time a key is requested. No locking is done here.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;

public abstract class AddressKeyCache<K, A extends AbstractAddress> {
    protected final CoinType type;
    private final HashMap<KeyScheme, HashBiMap<K, A>> mappings;

    public AddressKeyCache(CoinType type) {
        this.type = type;
        this.mappings = new HashMap<>();
    }

    public A from(KeyScheme scheme, K key) {
        HashBiMap<K, A> kaMap = getOrCreate(scheme);
        A address = kaMap.get(key);
        if (address != null) {
            return address;
        }

        address = createAddressFrom(scheme, key);
        // HashBiMap.put throws IllegalArgumentException when the address is already mapped to
        // another key, so createAddressFrom must give distinct keys distinct addresses.
        kaMap.put(key, address);
        return address;
    }

    protected abstract A createAddressFrom(KeyScheme scheme, K key);

    private HashBiMap<K, A> getOrCreate(KeyScheme scheme) {
        HashBiMap<K, A> map = mappings.get(scheme);
        if (map != null) {
            return map;
        }

        map = HashBiMap.create();
        mappings.put(scheme, map);
        return map;
    }
}
