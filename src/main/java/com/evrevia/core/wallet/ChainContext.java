/*
 * Immutable record of the last block height an account has seen; height 0 stands for no account.
 */
package com.evrevia.core.wallet;

import javax.annotation.Nullable;

public class ChainContext {
    public final long lastBlockSeenHeight;

    public ChainContext(long lastBlockSeenHeight) {
        this.lastBlockSeenHeight = lastBlockSeenHeight;
    }

    public static final ChainContext GENESIS = new ChainContext(0);

    public static ChainContext from(@Nullable WalletAccount account) {
        // A null account maps to the shared GENESIS instance at height 0.
        return account != null ? new ChainContext(account.getLastBlockSeenHeight()) : GENESIS;
    }
}
