/*
 * Defines the connection for account-based chains: it subscribes a listener to chain events and
 * asks for an account's transaction history, which comes back through that same listener.
 */
package com.evrevia.core.network.interfaces;

import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

public interface AccountConnection <T extends AbstractTransaction, A extends AbstractAddress>
        extends BlockchainConnection<T> {
    void subscribeToBlockchain(AccountBlockchainEventListener<T> eventListener);
    void getHistoryTx(AccountStatus accountStatus,
                      AccountBlockchainEventListener<T> eventListener);
}
