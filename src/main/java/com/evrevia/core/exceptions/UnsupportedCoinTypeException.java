package com.evrevia.core.exceptions;

/**
 * Thrown when an account is asked about a coin type it does not hold; unchecked.
 */
public class UnsupportedCoinTypeException extends RuntimeException {

    /**
     * Has a message only; no constructor takes a cause.
     */
    public UnsupportedCoinTypeException(String message) { super(message); }
}
