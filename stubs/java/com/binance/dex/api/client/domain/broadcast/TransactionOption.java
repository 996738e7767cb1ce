// Stands in for the Binance DEX Java SDK's TransactionOption: the memo, source and data of a transaction.
package com.binance.dex.api.client.domain.broadcast;

public class TransactionOption {
    private String memo;
    private final long source;
    private final byte[] data;

    public TransactionOption(String memo, long source, byte[] data) {
        this.memo = memo;
        this.source = source;
        this.data = data;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public long getSource() {
        return source;
    }

    public byte[] getData() {
        return data;
    }
}
