package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.coins.Value;

import java.util.Collection;

/** The outputs a CoinSelector picked and their total value. */
public class CoinSelection {
    /**
     * Held as the selector gives them; nothing here checks the sum against gathered.
     */
    public final Value valueGathered;
    public final Collection<UnspentOutput> gathered;

    public CoinSelection(Value valueGathered, Collection<UnspentOutput> gathered) {
        this.valueGathered = valueGathered;
        this.gathered = gathered;
    }
}
