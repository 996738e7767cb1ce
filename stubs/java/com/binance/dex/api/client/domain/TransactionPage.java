// Stands in for the Binance DEX Java SDK's TransactionPage (GET /api/v1/transactions).
package com.binance.dex.api.client.domain;

import java.util.List;

public class TransactionPage {
    private List<Transaction> tx;

    public List<Transaction> getTx() {
        return tx;
    }
}
