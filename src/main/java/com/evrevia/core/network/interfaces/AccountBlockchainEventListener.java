package com.evrevia.core.network.interfaces;

import com.evrevia.core.network.AccountStatus;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.util.List;

/**
 * Listener for account-based chains. It adds the account status and whole-history callbacks to the
 * events shared with UTXO listeners.
 */
public interface AccountBlockchainEventListener<T extends AbstractTransaction>
        extends BlockchainEventListener<T> {
    void onAccountStatusUpdate(AccountStatus result);

    /**
     * Callback method with all address history transactions
     * @param transactions list of transactions, possibly empty
     * @param id the id of the response (associated with a request sessionId if needed)
     */
    void onTransactionHistory(List<T> transactions, Object id);
}
