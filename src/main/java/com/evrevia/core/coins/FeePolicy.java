package com.evrevia.core.coins;

/**
 * How a coin prices its fees. The UI receives the ordinal, so the order is fixed.
 */
public enum FeePolicy {
    /**
     * Add new policies only at the end, because reordering changes the ordinals the UI relies on.
     */
    FLAT_FEE,
    FEE_PER_BYTE,
    FEE_GAS_PRICE
}
