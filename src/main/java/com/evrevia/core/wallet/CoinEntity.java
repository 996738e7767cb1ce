/*
 * Common view of an entity with an id, a name, a coin type and an optional wallet account.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.google.common.base.Optional;

public interface CoinEntity {
    String getId();
    String getName();
    CoinType getCoinType();
    Optional<WalletAccount> getWalletAccount();
}
