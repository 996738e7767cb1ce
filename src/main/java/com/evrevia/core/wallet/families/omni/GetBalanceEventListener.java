package com.evrevia.core.wallet.families.omni;

/**
 * The answer to BitBlockchainConnection.getOmniBalance.
 */
public interface GetBalanceEventListener {
    /** The address's balance of the property, a decimal amount as the server gives it. */
    void onBalance(String address, int propertyId, String balance);

    /**
     * Called instead of onBalance when the query for that address and property fails.
     */
    void onError(String address, int propertyId, Throwable error);
}
