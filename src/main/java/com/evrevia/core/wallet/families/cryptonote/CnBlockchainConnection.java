/*
 * Connection type for CryptoNote chains, fixed to CnTransaction and CnAddress.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.network.interfaces.UTXOConnection;

public interface CnBlockchainConnection extends UTXOConnection<CnTransaction, CnAddress> {
}
