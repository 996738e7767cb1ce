// Stands in for the Binance DEX Java SDK's Token (GET /api/v1/tokens): a BEP2 asset's symbol and name.
package com.binance.dex.api.client.domain;

public class Token {
    private String name;
    private String symbol;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
