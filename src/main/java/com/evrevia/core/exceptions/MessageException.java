/*
 * A checked exception that takes just a message, no cause.
 */
package com.evrevia.core.exceptions;

public class MessageException extends Exception {

    public MessageException(String message) { super(message); }
}
