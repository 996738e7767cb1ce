// Stands in for the Binance DEX Java SDK's TransactionType, the txType of a transaction in the API.
package com.binance.dex.api.client.domain;

public enum TransactionType {
    TRANSFER, NEW_ORDER, CANCEL_ORDER
}
