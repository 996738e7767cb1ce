package com.evrevia.core.network.interfaces;

import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.network.HistoryTx;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener for UTXO chains. History arrives per address status as HistoryTx items, not per account
 * as full transactions.
 */
public interface UTXOBlockchainEventListener<T extends AbstractTransaction, A extends AbstractAddress>
        extends BlockchainEventListener<T> {
    void onBlockUpdate(BlockHeader result);

    /**
     * Callback for address status updates
     * @param result the updated status of a subscribed address
     */
    void onAddressStatusUpdate(AddressStatus<A> result);

    /**
     * Callback method with address history transactions
     * @param accountStatus the address status the history belongs to
     * @param elements list of address history items, possibly empty
     */
    void onTransactionHistory(AddressStatus<A> accountStatus, List<HistoryTx> elements);

    /**
     * These three repeat the parent's signatures unchanged, so implementing them here satisfies
     * both interfaces.
     */
    @Override
    void onTransactionUpdate(T tx, JSONObject extra);

    @Override
    void onTransactionBroadcast(T broadcastedTx);

    @Override
    void onTransactionBroadcastError(T broadcastTransaction);
}
