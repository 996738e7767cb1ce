/*
 * Thin static wrappers over Guava's Preconditions. checkNotNull returns its argument or throws
 * NullPointerException; checkArgument throws IllegalArgumentException and checkState throws
 * IllegalStateException when the expression is false; the overloads that take a message attach it
 * to the exception.
 */
package com.evrevia.core;

/**
 * Argument and state checks used across the core; they delegate to Guava.
 */
public final class Preconditions {

    /**
     * Private, so the class is never instantiated.
     */
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }

    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }

    public static void checkState(boolean expression) {
        com.google.common.base.Preconditions.checkState(expression);
    }

    public static void checkState(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkState(expression, errorMessage);
    }
}
