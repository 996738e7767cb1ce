// Stands in for the Binance DEX Java SDK's TransactionsRequest: an address's transactions since a time (ms).
package com.binance.dex.api.client.domain.request;

public class TransactionsRequest {
    private String address;
    private Long startTime;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
