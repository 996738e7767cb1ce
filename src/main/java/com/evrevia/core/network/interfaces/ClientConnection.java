package com.evrevia.core.network.interfaces;

/**
 * Lifecycle of a network client. Start and stop are asynchronous, so connection changes are
 * reported through a ConnectionEventListener rather than returned.
 */
public interface ClientConnection {
    void startAsync();

    void stopAsync();

    /**
     * Returns if there is an active connection
     */
    boolean isActivelyConnected();

    /**
     * Force a disconnection
     */
    void resetConnection();

    /**
     * Returns the stability of a connection
     */
    boolean isConnectionStable();

    /**
     * Test ping command
     */
    void ping();

    /**
     * Add connection event listener
     * @param eventListener
     */
    void addEventListener(ConnectionEventListener eventListener);

    /**
     * Remove connection event listener
     * @param eventListener
     */
    void removeEventListener(ConnectionEventListener eventListener);
}
