// Stands in for the Binance DEX Java SDK's NewOrderMessage, an order on the DEX, with the fields of its sign JSON
// (order type, side and time in force as Binance Chain's numbers; price and quantity in 1e-8).
package com.binance.dex.api.client.encoding.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NewOrderMessage implements BinanceDexTransactionMessage {
    private String sender;
    private String id;
    private String symbol;
    @JsonProperty("ordertype")
    private long orderType;
    private long side;
    private long price;
    private long quantity;
    @JsonProperty("timeinforce")
    private long timeInForce;

    public String getSender() {
        return sender;
    }

    public String getId() {
        return id;
    }

    public String getSymbol() {
        return symbol;
    }

    public long getOrderType() {
        return orderType;
    }

    public long getSide() {
        return side;
    }

    public long getPrice() {
        return price;
    }

    public long getQuantity() {
        return quantity;
    }

    public long getTimeInForce() {
        return timeInForce;
    }
}
