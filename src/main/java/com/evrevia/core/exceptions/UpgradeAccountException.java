package com.evrevia.core.exceptions;

public class UpgradeAccountException extends Exception {

    public UpgradeAccountException(String message) { super(message); }

    /** The account already has every root key it can have. */
    public static class AccountAlreadyUpgraded extends UpgradeAccountException {
        /**
         * Has a fixed message. Catch this subclass to tell it apart from other upgrade failures.
         */
        public AccountAlreadyUpgraded() { super("Account is already upgraded"); }
    }
}
