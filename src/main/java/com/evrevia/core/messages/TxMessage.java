package com.evrevia.core.messages;

import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.io.Serializable;

public interface TxMessage extends Serializable {
    /**
     * The different message types. It is reflected by the content of the data field.
     *
     * PUBLIC: regular unencrypted text messages
     *
     * PRIVATE: encrypted or other ways protected message data
     *
     * INPUT_DATA: DApp directed call type of data, like smart contracts
     */
    enum Type {
        PUBLIC,
        PRIVATE,
        INPUT_DATA
    }
    /**
     * Writes this message's data into the given transaction. The Type enum above lists what that
     * data may hold.
     */
    void serializeTo(AbstractTransaction tx);
    Type getType();
    String toString();
}
