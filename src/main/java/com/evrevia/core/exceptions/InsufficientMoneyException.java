package com.evrevia.core.exceptions;

import com.evrevia.core.coins.Value;

/**
 * The account cannot pay the requested amount.
 */
public class InsufficientMoneyException extends Exception {

    /** The amount the account is short of. */
    public final Value missing;

    /**
     * The account only goes into the message. Callers read the shortfall from missing.
     */
    public InsufficientMoneyException(Value missing, String account) {
        super("Insufficient money in " + account + ", missing " + missing);
        this.missing = missing;
    }
}
