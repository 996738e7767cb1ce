package com.evrevia.core.network.interfaces;

import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.util.List;

import org.bitcoinj.core.Sha256Hash;

/**
 * Connection for UTXO chains. Every request below is asynchronous and reports only through the
 * listener passed in, never by return value.
 */
public interface UTXOConnection <T extends AbstractTransaction, A extends AbstractAddress>
        extends BlockchainConnection<T> {
    /**
     * Get a specified block header via a blockchain connection
     * @param heightOrHash
     * @param eventListener
     */
    void getBlock(int heightOrHash,
                  UTXOBlockchainEventListener<T, A> eventListener);

    /**
     * Callbacks are called on this listener to notify about updates in subscriptions
     * @param eventListener
     */
    void subscribeToBlockchain(UTXOBlockchainEventListener<T, A> eventListener);

    /**
     * Subscribe a list of addresses for transaction status updates
     * @param addresses
     * @param eventListener
     */
    void subscribeToAddresses(List<A> addresses,
                              UTXOBlockchainEventListener<T, A> eventListener);

    /**
     * Request the transaction history of an address
     * @param addressStatus the address to get the history for
     * @param eventListener
     */
    void getHistoryTx(AddressStatus<A> addressStatus,
                      UTXOBlockchainEventListener<T, A> eventListener);
    /**
     * Fetches one transaction by hash. The result is delivered to the given listener rather than
     * returned.
     */
    void getTransaction(Sha256Hash txHash,
                        UTXOBlockchainEventListener<T, A> eventListener);
}
