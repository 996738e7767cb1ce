package com.evrevia.core.exchange.shapeshift.data;

/**
 * A reply of the exchange that cannot be read, or that reports an error where a result is needed.
 */
public class ShapeShiftException extends Exception {
    /**
     * A checked exception, so every call to the exchange must handle it.
     */
    public ShapeShiftException(String message) {
        super(message);
    }

    /**
     * Keeps the parse failure as the cause.
     */
    public ShapeShiftException(String message, Throwable cause) {
        super(message, cause);
    }
}
