/*
 * A checked exception that can carry a message, a cause, or both.
 */
package com.evrevia.core.exceptions;

public class AddressMalformedException extends Exception {

    public AddressMalformedException(Throwable cause) { super(cause); }
    public AddressMalformedException(String message) { super(message); }
    public AddressMalformedException(String message, Throwable cause) { super(message, cause); }
}
