/*
 * Holds the exception types of the cryptonote code as static nested classes. Serialization, varint
 * and Base58 failures are checked exceptions, with VarIntOverflowException refining
 * VarIntException and three subclasses under Base58Error, so catching a parent type handles each
 * of its cases; RingCtError alone is unchecked.
 */
package com.evrevia.core.wallet.families.cryptonote;

/** The exceptions of the cryptonote code. */
public class Error {

    public static class SerializationError extends Exception {
        public SerializationError(String message) {
            super(message);
        }
    }

    public static class VarIntException extends Exception {
        public VarIntException(String message) {
            super(message);
        }
    }

    public static class VarIntOverflowException extends VarIntException {
        public VarIntOverflowException(String message) {
            super(message);
        }
    }

    public static class Base58Error extends Exception {
        public Base58Error(String message) {
            super(message);
        }
    }

    public static class InvalidChar extends Base58Error {
        public InvalidChar(String message) {
            super(message);
        }
    }

    public static class Overflow extends Base58Error {
        public Overflow(String message) {
            super(message);
        }
    }

    public static class InvalidBlockLength extends Base58Error {
        public InvalidBlockLength(String message) {
            super(message);
        }
    }

    /** A key that is not a point of the curve, met in a RingCT operation. */
    public static class RingCtError extends RuntimeException {
        /**
         * Unchecked, so Crypto's point and RingCT methods throw it without declaring it;
         * verRctSimple catches it and returns false, and get_pre_mlsag_hash rethrows serialization
         * failures as it.
         */
        public RingCtError(String message) {
            super(message);
        }
    }
}
