/*
 * Single query telling the network clients whether a connection is available.
 */
package com.evrevia.core.network;

public interface ConnectivityHelper
{
    public boolean isConnected();
}
