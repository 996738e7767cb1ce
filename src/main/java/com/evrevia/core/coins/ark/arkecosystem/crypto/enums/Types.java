package com.evrevia.core.coins.ark.arkecosystem.crypto.enums;

/** ARK transaction types (v1), their number the first byte of a serialized transaction. */
public enum Types {
    /**
     * toBytes writes getValue(), not the ordinal, as the first byte, so these numbers must stay as
     * they are.
     */
    TRANSFER(0),
    SECOND_SIGNATURE_REGISTRATION(1),
    DELEGATE_REGISTRATION(2),
    VOTE(3),
    MULTI_SIGNATURE_REGISTRATION(4),
    IPFS(5),
    TIMELOCK_TRANSFER(6),
    MULTI_PAYMENT(7),
    DELEGATE_RESIGNATION(8);

    private final int mValue;

    Types(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
