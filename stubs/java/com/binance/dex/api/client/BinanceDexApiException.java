// Stands in for the Binance DEX Java SDK's unchecked error of a failed API call (HTTP error or unreadable reply).
package com.binance.dex.api.client;

public class BinanceDexApiException extends RuntimeException {
    public BinanceDexApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
