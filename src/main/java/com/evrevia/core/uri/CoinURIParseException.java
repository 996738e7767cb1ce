/*
 * Checked exception for coin URI parse failures, built from a message, a cause, or both.
 */
package com.evrevia.core.uri;

public class CoinURIParseException extends Exception {

    public CoinURIParseException(Throwable cause) { super(cause); }
    public CoinURIParseException(String message) { super(message); }
    public CoinURIParseException(String message, Throwable cause) { super(message, cause); }

}
