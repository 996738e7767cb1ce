// Stands in for the Binance DEX Java SDK's message Token: an amount (in 1e-8) of a denomination.
package com.binance.dex.api.client.encoding.message;

public class Token {
    private String denom;
    private Long amount;

    public Token() {
    }

    public Token(String denom, Long amount) {
        this.denom = denom;
        this.amount = amount;
    }

    public String getDenom() {
        return denom;
    }

    public Long getAmount() {
        return amount;
    }
}
