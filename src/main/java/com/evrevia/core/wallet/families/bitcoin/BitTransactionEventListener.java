package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.network.UnspentTx;
import com.evrevia.core.network.interfaces.UTXOBlockchainEventListener;

import java.util.List;

/**
 * Extends the generic UTXO listener with an unspent-output callback, for use with getUnspentTx
 * requests.
 */
public interface BitTransactionEventListener extends UTXOBlockchainEventListener<BitTransaction, BitAddress> {

    /**
     * The address's unspent transactions are updated
     *
     * @param status      the address status
     * @param unspentTxes the unspent transactions
     */
    void onUnspentTransactionUpdate(AddressStatus<BitAddress> status, List<UnspentTx> unspentTxes);
}
