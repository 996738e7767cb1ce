package com.evrevia.core.wallet;

/**
 * Connection state of an account as shown to the user.
 */
public enum WalletConnectivityStatus {
    /**
     * Passed to listeners through WalletAccountEventListener.onConnectivityStatus.
     */
    CONNECTED,
    LOADING,
    DISCONNECTED
}
