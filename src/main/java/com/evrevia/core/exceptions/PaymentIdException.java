/*
 * A checked exception made from either a message or a cause.
 */
package com.evrevia.core.exceptions;

public class PaymentIdException extends Exception {

    public PaymentIdException(Throwable cause) { super(cause); }
    public PaymentIdException(String message) { super(message); }
}
