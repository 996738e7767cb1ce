// Stands in for the Binance DEX Java SDK's Account (GET /api/v1/account/{address}).
package com.binance.dex.api.client.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Account {
    @JsonProperty("account_number")
    private Integer accountNumber;
    private List<Balance> balances;
    private Long sequence;

    public Integer getAccountNumber() {
        return accountNumber;
    }

    public List<Balance> getBalances() {
        return balances;
    }

    public Long getSequence() {
        return sequence;
    }
}
