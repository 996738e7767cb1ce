// Stands in for the Binance DEX Java SDK's InputOutput of a transfer: a Bech32 address and its coins.
package com.binance.dex.api.client.encoding.message;

import java.util.List;

public class InputOutput {
    private String address;
    private List<Token> coins;

    public InputOutput() {
    }

    public InputOutput(String address, List<Token> coins) {
        this.address = address;
        this.coins = coins;
    }

    public String getAddress() {
        return address;
    }

    public List<Token> getCoins() {
        return coins;
    }
}
