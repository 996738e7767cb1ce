package com.evrevia.core.coins;

import com.evrevia.core.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of known coin types by id: the coins register themselves (from outside the core),
 * tokens are added and removed at run time. Thread-safe.
 */
public class CoinID {
    /**
     * LinkedHashMap keeps registration order, which decides "first" in getSubTypes, fromSymbol and
     * typeFromSymbol. Every access is synchronized on the class.
     */
    private static final Map<String, CoinType> sTypes = new LinkedHashMap<>();

    /** @throws IllegalArgumentException if no coin type has this id */
    public static synchronized CoinType typeFromId(String id) {
        CoinType type = sTypes.get(id);
        if (type == null) {
            throw new IllegalArgumentException("Unsupported coin type id: " + id);
        }
        return type;
    }

    public static synchronized boolean hasCoinType(String id) {
        return sTypes.containsKey(id);
    }

    /** Registers a coin type; false if one with the same id is already there. */
    public static synchronized boolean addCoinType(CoinType type) {
        // Rejects a null id before it can become a map key. LinkedHashMap itself would accept
        // null.
        Preconditions.checkNotNull(type.getId(), "Coin type has no id");
        // A duplicate id is never replaced: the first type registered under an id keeps it.
        if (sTypes.containsKey(type.getId())) {
            return false;
        }
        sTypes.put(type.getId(), type);
        return true;
    }

    public static synchronized boolean removeCoinType(CoinType type) {
        // Removes by id, so it removes whatever type holds that id, even a different instance.
        return sTypes.remove(type.getId()) != null;
    }

    /** The registered types whose parent is parentType, in registration order. */
    public static synchronized List<CoinType> getSubTypes(CoinType parentType) {
        // A new list on each call, so callers may change it without touching the registry.
        List<CoinType> subTypes = new ArrayList<>();
        for (CoinType type : sTypes.values()) {
            if (parentType.equals(type.getParentType())) {
                subTypes.add(type);
            }
        }
        return subTypes;
    }

    /** The registered types (coins and tokens) with this symbol, ignoring case. */
    public static synchronized List<CoinType> fromSymbol(String symbol) {
        List<CoinType> types = new ArrayList<>();
        for (CoinType type : sTypes.values()) {
            // Every registered type needs non-null symbols, or this loop throws
            // NullPointerException. The break adds a type only once even if several of its symbols
            // match.
            for (String typeSymbol : type.symbols) {
                if (typeSymbol.equalsIgnoreCase(symbol)) {
                    types.add(type);
                    break;
                }
            }
        }
        return types;
    }

    /**
     * The type with this symbol, a main coin before a token.
     *
     * @throws IllegalArgumentException if no type has this symbol
     */
    public static synchronized CoinType typeFromSymbol(String symbol) {
        List<CoinType> types = fromSymbol(symbol);
        if (types.isEmpty()) {
            throw new IllegalArgumentException("Unsupported coin symbol: " + symbol);
        }
        for (CoinType type : types) {
            if (!type.isSubType()) return type;
        }
        // When every match is a token, the earliest registered one wins.
        return types.get(0);
    }

    public static synchronized boolean isSymbolSupported(String symbol) {
        return !fromSymbol(symbol).isEmpty();
    }

    /**
     * The main coin with this BIP44 index, a main net before a test net.
     *
     * @throws IllegalArgumentException if no main coin has this index
     */
    public static synchronized CoinType typeFromBip44Index(int index) {
        CoinType found = null;
        for (CoinType type : sTypes.values()) {
            if (!type.isSubType() && type.getBip44Index() == index) {
                if (!type.isTestnet()) return type;
                // Only the first test net is kept, and only as a fallback if no main net matches.
                if (found == null) found = type;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("Unsupported BIP44 index: " + index);
        }
        return found;
    }
}
