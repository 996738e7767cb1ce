package com.evrevia.core.network.interfaces;

import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import org.json.JSONObject;

/**
 * Events shared by every chain family. The account and UTXO listeners extend this interface.
 */
public interface BlockchainEventListener <T extends AbstractTransaction> {
    void onNewBlock(BlockHeader header);

    /**
     * Callback method for transaction updates
     * @param tx Transaction that is immutable snapshot of the tx status
     * @param extra Extra data associated with the transaction if needed
     */
    void onTransactionUpdate(T tx, JSONObject extra);
    /**
     * Exactly one of these two is meant to report how a broadcast ended: success or error.
     */
    void onTransactionBroadcast(T broadcastedTx);
    void onTransactionBroadcastError(T broadcastTransaction);
}
