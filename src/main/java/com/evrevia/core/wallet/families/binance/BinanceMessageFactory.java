/*
 * Supplies transaction memos that are public only. Text is UTF-8 encoded into a message object,
 * the size limit reported is 320 bytes, and extraction returns whatever message the transaction
 * already holds.
 */
package com.evrevia.core.wallet.families.binance;

import com.evrevia.core.messages.MessageFactory;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class BinanceMessageFactory implements MessageFactory {
    private static BinanceMessageFactory instance;

    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static MessageFactory getInstance() {
        if (instance == null) {
            instance = new BinanceMessageFactory();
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

    @Override
    public TxMessage createPublicMessage(String message) {
        return new BinanceTxMessage(message.getBytes(Charset.forName("UTF-8")), 1);
    }

    @Override
    @Nullable
    public TxMessage extractPublicMessage(AbstractTransaction transaction) {
        // Returns the transaction's stored message as is, which may be null.
        return transaction.getMessage();
    }
}
