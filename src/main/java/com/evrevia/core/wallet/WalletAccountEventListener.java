package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

/**
 * Events of one {@link WalletAccount}.
 */
public interface WalletAccountEventListener {
    /**
     * Every account event passes the affected account as pocket. The two favorite events carry
     * only the coin type.
     */
    void onNewBalance(WalletAccount pocket);

    void onNewBlock(WalletAccount pocket);

    void onTransactionConfidenceChanged(WalletAccount pocket, AbstractTransaction tx);

    void onWalletChanged(WalletAccount pocket);

    /** The account's transactions and balances were cleared to be downloaded again. */
    void onWalletReset(WalletAccount pocket);

    void onConnectivityStatus(WalletAccount pocket, WalletConnectivityStatus status);

    void onFavoriteAdded(CoinType coinType);

    void onFavoriteRemoved(CoinType coinType);
}
