// Stands in for the Binance DEX Java SDK's Balance of an account: a symbol and its free amount (decimal string).
package com.binance.dex.api.client.domain;

public class Balance {
    private String symbol;
    private String free;

    public String getSymbol() {
        return symbol;
    }

    public String getFree() {
        return free;
    }
}
