package com.evrevia.core.network.interfaces;

import com.evrevia.app.AppResult;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.WalletAccount;

/**
 * The priority is echoed back, so one listener can tell several pending estimates apart.
 */
public interface FeeEstimationListener {
    /**
     * Callback for fee estimation
     * @param feePriority the fee priority
     * @param result the fee result
     */
    void onFeeEstimation(WalletAccount.FeePriority feePriority, AppResult<Value> result);
}
