package com.evrevia.core.wallet;

/**
 * Events of a {@link Wallet}: loading finished, accounts added or deleted.
 */
public interface WalletEventListener {
    /** All accounts of the wallet are loaded. */
    void onInitialized();

    /**
     * Gets the account just added. Deletions come through onWalletAccountDeleted.
     */
    void onWalletAccountAdded(WalletAccount account);

    void onWalletAccountDeleted(WalletAccount account);
}
