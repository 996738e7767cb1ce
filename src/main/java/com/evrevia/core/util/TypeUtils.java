package com.evrevia.core.util;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.ValueType;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.WalletAccount;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Utilities for type comparison
 */
public class TypeUtils {
    /**
     * Tells whether the given WalletAccount's coinType is a direct alias of myType.
     * @return true if the account's coinType is the given type or its direct alias,
     * otherwise false.
     */
    public static boolean is(CoinType myType, WalletAccount other) {
        return other != null && isAliasOf(myType, other.getCoinType());
    }

    /**
     * Tells whether the given ValueType is a direct alias of myType.
     * @return true if the given type is myType or its direct alias,
     * otherwise false.
     */
    public static boolean is(CoinType myType, ValueType otherType) {
        return isAliasOf(myType, otherType);
    }

    public static boolean is(CoinType myType, AbstractAddress address) {
        return address != null && isAliasOf(myType, address.getCoinType());
    }

    /**
     * True when the types are equal or one is the other's direct alias. Null gives false. Two
     * aliases of the same original do not match.
     */
    public static boolean isAliasOf(ValueType self, @Nullable ValueType o) {
        ValueType ourAlias = self.aliasOf();
        if (o != null && ourAlias == o)
            return true;

        if (o == null)
            return false;

        // same type
        if (self.equals(o))
            return true;

        // we are an alias, compare to the "original"
        if (o.equals(ourAlias))
            return true;

        // the other is an alias, compare to the "original"
        return self.equals(o.aliasOf());
    }

    /**
     * Maps each alias to its original, one level deep, and drops duplicates. The result order is
     * not the input order.
     */
    public static List<CoinType> unalias(List<CoinType> types) {
        // Add originals (unalias), avoiding duplication
        HashSet<CoinType> unaliased = new HashSet<CoinType>(types.size());
        for (CoinType type : types) {
            if (type.aliasOf() == null) {
                unaliased.add(type);
            } else {
                unaliased.add(type.aliasOf());
            }
        }
        return Lists.newArrayList(unaliased);
    }
}
