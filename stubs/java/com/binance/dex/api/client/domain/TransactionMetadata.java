// Stands in for the Binance DEX Java SDK's TransactionMetadata, the node's answer to a broadcast transaction.
package com.binance.dex.api.client.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TransactionMetadata {
    @JsonProperty
    private int code;
    private String hash;
    @JsonProperty
    private String log;
    private boolean ok;

    public String getHash() {
        return hash;
    }

    public boolean isOk() {
        return ok;
    }

    @Override
    public String toString() {
        return "TransactionMetadata{code=" + code + ", hash=" + hash + ", log=" + log + ", ok=" + ok + "}";
    }
}
