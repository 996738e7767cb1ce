/*
 * Wraps a public text message for a Bitcoin-family transaction: serializeTo writes the text as
 * UTF-8 into the transaction's extra bytes, and the nested factory checks the UTF-8 byte length
 * before building a message and reads a message back from a transaction.
 */
package com.evrevia.core.messages;

import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import static com.evrevia.core.Preconditions.checkArgument;
import static com.evrevia.core.Preconditions.checkNotNull;

/** A PUBLIC UTF-8 message of a Bitcoin-family transaction, kept in BitTransaction's extra bytes. */
public class GenericBitTxMessage implements TxMessage {
    private final String mMessage;

    public GenericBitTxMessage(String message) {
        // A null message fails here, but the size limit is enforced only by the factory, so a
        // message built directly can be any length.
        mMessage = checkNotNull(message);
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public void serializeTo(AbstractTransaction tx) {
        // Only a BitTransaction has extra bytes to hold the text, so any other transaction type
        // fails this check before anything is written.
        checkArgument(tx instanceof BitTransaction, "Not a Bitcoin-family transaction: " + tx);
        ((BitTransaction) tx).setExtraBytes(mMessage.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Type getType() {
        return Type.PUBLIC;
    }

    @Override
    public String toString() {
        return mMessage;
    }

    public static class GenericBitTxMessageFactory implements MessageFactory {
        private final int mMaxMessageSizeBytes;

        public GenericBitTxMessageFactory(int maxMessageSizeBytes) {
            mMaxMessageSizeBytes = maxMessageSizeBytes;
        }

        @Override
        public int maxMessageSizeBytes() {
            return mMaxMessageSizeBytes;
        }

        @Override
        public boolean canHandlePublicMessages() {
            return true;
        }

        @Override
        public boolean canHandlePrivateMessages() {
            return false;
        }

        /** @throws IllegalArgumentException when longer than maxMessageSizeBytes in UTF-8 */
        @Override
        public TxMessage createPublicMessage(String message) {
            // The limit counts UTF-8 bytes, not characters: with a limit of 4, "héé" has 3
            // characters but 1 + 2 + 2 = 5 bytes, so it is rejected.
            int size = message.getBytes(StandardCharsets.UTF_8).length;
            checkArgument(size <= mMaxMessageSizeBytes,
                    "Message of " + size + " bytes, at most " + mMaxMessageSizeBytes + " allowed");
            return new GenericBitTxMessage(message);
        }

        @Override
        @Nullable
        public TxMessage extractPublicMessage(AbstractTransaction tx) {
            return tx instanceof BitTransaction ? tx.getMessage() : null;
        }
    }
}
