/*
 * A checked exception carrying only a message, without a cause.
 */
package com.evrevia.core.exceptions;

public class DestinationTagException extends Exception {

    public DestinationTagException(String message) { super(message); }
}
