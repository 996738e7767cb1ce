/*
 * Wraps one fixed event kind, covering wallet setup, account add or delete, and favorite add or
 * remove.
 */
package com.evrevia.events;

public class WalletEvent {
    public final EventType eventType;

    public WalletEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public enum EventType {
        WALLET_INITIALIZED,
        WALLET_ACCOUNT_ADDED,
        WALLET_ACCOUNT_DELETED,
        FAVORITE_ADDED,
        FAVORITE_REMOVED,
    }
}
