/*
 * A checked exception built from a message alone, with no cause.
 */
package com.evrevia.core.exceptions;

public class InvoiceIdException extends Exception {

    public InvoiceIdException(String message) { super(message); }
}
