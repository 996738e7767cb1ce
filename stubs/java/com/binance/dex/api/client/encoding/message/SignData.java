// Stands in for the Binance DEX Java SDK's SignData, the document whose canonical JSON a transaction's key signs.
package com.binance.dex.api.client.encoding.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SignData {
    @JsonProperty("chain_id")
    private String chainId;
    @JsonProperty("account_number")
    private String accountNumber;
    @JsonProperty
    private String sequence;
    @JsonProperty
    private BinanceDexTransactionMessage[] msgs;
    @JsonProperty
    private String memo;
    @JsonProperty
    private String source;
    @JsonProperty
    private byte[] data;

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public void setMsgs(BinanceDexTransactionMessage[] msgs) {
        this.msgs = msgs;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
