/*
 * Callbacks a client connection fires on connecting and disconnecting.
 */
package com.evrevia.core.network.interfaces;

public interface ConnectionEventListener {
    void onConnection(BlockchainConnection connection);
    void onDisconnect();
}
