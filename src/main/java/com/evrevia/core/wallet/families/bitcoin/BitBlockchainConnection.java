/*
 * Extends the UTXO connection for BitTransaction and BitAddress with two callback queries: unspent
 * outputs for an address status, and an Omni property balance looked up by address string and
 * property id.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.network.interfaces.UTXOConnection;
import com.evrevia.core.wallet.families.omni.GetBalanceEventListener;

public interface BitBlockchainConnection extends UTXOConnection<BitTransaction, BitAddress> {
    public void getUnspentTx(AddressStatus<BitAddress> status, BitTransactionEventListener listener);

    public void getOmniBalance(String address, int propertyId, GetBalanceEventListener omniBalanceListener);
}
