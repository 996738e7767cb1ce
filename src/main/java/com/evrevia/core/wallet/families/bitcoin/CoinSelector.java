package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.Value;

import java.util.List;

/** Picks the outputs a transaction spends. */
public interface CoinSelector {
    /** target == target.type.maxCoin() asks for everything (empty wallet). */
    CoinSelection select(Value target, List<UnspentOutput> candidates);
}
