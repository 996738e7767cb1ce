/*
 * Static helpers for ordering, matching and converting wallet addresses across coin types.
 * Conversion re-parses an address's string form with the target coin type, and unAlias delegates
 * to asType.
 */
package com.evrevia.core.util;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.AbstractAddress;
import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedBytes;

public class AddressUtils {
    /**
     * Compares by version first, then by the coin type's BIP44 index, and only then by the raw
     * address bytes read as unsigned values, so 0x80 sorts after 0x7F.
     */
    public static int compareTo(AbstractAddress addr1, AbstractAddress addr2) {
        // TODO take into account network ID?
        int result = Ints.compare(addr1.getVersion(), addr2.getVersion());
        if (result != 0) return result;

        // Then by coin type, then by address value
        result = Ints.compare(addr1.getCoinType().getBip44Index(),
                addr2.getCoinType().getBip44Index());
        if (result != 0) return result;

        return UnsignedBytes.lexicographicalComparator().compare(addr1.getValue(), addr2.getValue());
    }

    public static boolean classAndTypeEquals(Object addr1, Object addr2) {
        if (addr1 == addr2) return true;
        // Objects of different runtime classes never match. Non-identical objects that are not
        // both addresses also return false.
        if (addr1 == null || addr2 == null || addr1.getClass() != addr2.getClass()) return false;

        if (addr1 instanceof AbstractAddress && addr2 instanceof AbstractAddress) {
            AbstractAddress address1 = (AbstractAddress) addr1;
            AbstractAddress address2 = (AbstractAddress) addr2;
            return address1.getCoinType().equals(address2.getCoinType());
        } else {
            return false;
        }
    }

    public static <T extends AbstractAddress> T asType(T fromAddr, CoinType toType) {
        CoinType fromType = fromAddr.getCoinType();
        if (fromType.equals(toType)) return fromAddr;
        // Allowed only when the source type is the target's parent, an alias of it, or a subtype
        // whose parent is the target. Parse errors come back as IllegalArgumentException.
        if (fromType.equals(toType.getParentType()) || fromType.isAliasOf(toType) ||
                (fromType.isSubType() && fromType.getParentType().equals(toType))) {
            try {
                return (T) toType.newAddress(fromAddr.toString());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            throw new IllegalArgumentException("Cannot transform address " + fromAddr +
                    " to " + toType + " as it is not a subtype or alias");
        }
    }

    public static <T extends AbstractAddress> T unAlias(T address) {
        CoinType toType = address.getCoinType().aliasOf();
        return toType != null ? asType(address, toType) : address;
    }
}
