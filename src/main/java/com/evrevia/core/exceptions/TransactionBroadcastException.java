/*
 * A checked exception constructed with a message only, no cause.
 */
package com.evrevia.core.exceptions;

public class TransactionBroadcastException extends Exception {

    public TransactionBroadcastException(String message) { super(message); }
}
