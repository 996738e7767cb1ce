/*
 * Shared base for chain connections: fee estimation answers later through a listener, while
 * broadcastTxSync blocks and returns its result directly; setCacheDir sets a cache directory and
 * size.
 */
package com.evrevia.core.network.interfaces;

import com.evrevia.app.AppResult;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.io.File;

public interface BlockchainConnection<T extends AbstractTransaction> extends ClientConnection {
    void estimateFee(WalletAccount.FeePriority priority, FeeEstimationListener feeListener);
    AppResult<T> broadcastTxSync(T tx);
    void setCacheDir(File dir, int cacheSize);
}
