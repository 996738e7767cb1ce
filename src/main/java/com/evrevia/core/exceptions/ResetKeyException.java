/*
 * A checked exception holding only a message, without any cause.
 */
package com.evrevia.core.exceptions;

public class ResetKeyException extends Exception {

    public ResetKeyException(String message) { super(message); }
}
