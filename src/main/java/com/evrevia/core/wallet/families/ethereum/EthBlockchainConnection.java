/*
 * Adds to the account-level connection a subscription that delivers events for one contract,
 * identified by its string id, to the given listener.
 */
package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.network.interfaces.AccountConnection;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.AccountContractEventListener;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

public interface EthBlockchainConnection <T extends AbstractTransaction, A extends AbstractAddress> extends
        AccountConnection<T, A> {

    void subscribeToContract(String contractId, AccountContractEventListener eventListener);

}
