/*
 * Declares a coin's transaction message support: size limit, capability flags, building public
 * messages, and extracting them, which may return null.
 */
package com.evrevia.core.messages;

import com.evrevia.core.wallet.transaction.AbstractTransaction;

import javax.annotation.Nullable;

public interface MessageFactory {
    int maxMessageSizeBytes();
    boolean canHandlePublicMessages();
    boolean canHandlePrivateMessages();
    TxMessage createPublicMessage(String message);
    @Nullable TxMessage extractPublicMessage(AbstractTransaction tx);
}
