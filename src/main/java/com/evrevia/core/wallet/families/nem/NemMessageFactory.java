/*
 * Supplies plain public messages for NEM transactions through one lazily created shared instance.
 * Private messages are not supported, and payloads are capped at 320 bytes.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class NemMessageFactory implements MessageFactory {

    private static NemMessageFactory instance;
    
    public static MessageFactory getInstance() {
        if (instance == null) {
            instance = new NemMessageFactory();
        }
        return instance;
    }

    @Override
    public int maxMessageSizeBytes() {
        return 320;
    }

    @Override
    public boolean canHandlePublicMessages() {
        return true;
    }

    @Override
    public boolean canHandlePrivateMessages() {
        return false;
    }

    /**
     * Encodes the text as UTF-8 bytes with no length check here, so callers must keep it within
     * maxMessageSizeBytes.
     */
    @Override
    public TxMessage createPublicMessage(String message) {
        // type 1: plain (unencrypted) message
        return new NemTxMessage(message.getBytes(Charset.forName("UTF-8")), 1);
    }

    @Nullable
    @Override
    public TxMessage extractPublicMessage(AbstractTransaction transaction) {
        // Returns whatever message the transaction holds, which may be null.
        return transaction.getMessage();
    }
}
