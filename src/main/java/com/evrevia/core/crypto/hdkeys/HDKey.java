/*
 * Key contract over type K: reports child number, path and parent, and derives a child key from a
 * child number.
 */
package com.evrevia.core.crypto.hdkeys;

import com.google.common.collect.ImmutableList;

import org.bitcoinj.crypto.ChildNumber;

public interface HDKey<K> {

    ChildNumber getChildNumber();

    ImmutableList<ChildNumber> getPath();

    K getParent();

    K deriveChildKey(ChildNumber childNumber);

}
