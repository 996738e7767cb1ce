package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.MoneroStage;

/** Monero's hard fork heights (src/hardforks/hardforks.cpp) up to v14, the last one the wallet's signatures follow. */
public class Fork {
    private static final int[] MAIN = {1, 1009827, 1141317, 1220516, 1288616, 1400000, 1546000, 1685555, 1686275,
            1788000, 1788720, 1978433, 2210000, 2210720};
    private static final int[] STAGE = {1, 32000, 33000, 34000, 35000, 36000, 37000, 176456, 177176, 269000, 269720,
            454721, 675405, 676125};

    /** The version of the block at this height (heights[v - 1] is where version v starts). */
    public static int get_fork_version(CoinType type, int height) {
        // Every type other than MoneroStage uses the main heights.
        int[] heights = type instanceof MoneroStage ? STAGE : MAIN;
        int version = 1;
        // On main, height 1009826 gives version 1 and 1009827 gives 2; heights past the last entry
        // give 14.
        while (version < heights.length && heights[version] <= height) {
            version++;
        }
        return version;
    }
}
