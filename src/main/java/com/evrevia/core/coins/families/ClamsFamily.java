/*
 * Clams variant of the Bitcoin family that supports messages, served by one factory capped at 140
 * bytes.
 */
package com.evrevia.core.coins.families;

import com.evrevia.core.messages.GenericBitTxMessage;
import com.evrevia.core.messages.MessageFactory;

public class ClamsFamily extends BitFamily {
    public ClamsFamily() {
        this.family = Families.CLAMS;
    }


    static final int MAX_MESSAGE_BYTES = 140;

    @Override
    public boolean canHandleMessages() {
        return true;
    }

    /**
     * Because this is static, all ClamsFamily instances share this factory, which is built once at
     * class load.
     */
    private static transient MessageFactory instance = new GenericBitTxMessage.GenericBitTxMessageFactory(MAX_MESSAGE_BYTES);

    @Override
    public MessageFactory getMessagesFactory() {
        return instance;
    }
}
