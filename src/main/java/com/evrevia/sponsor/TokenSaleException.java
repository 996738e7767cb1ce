/*
 * Checked exception carrying a message and cause for failed token-sale deposit requests.
 */
package com.evrevia.sponsor;

public class TokenSaleException extends Exception {
    public TokenSaleException(String message, Exception cause) {
        super(message, cause);
    }
}
