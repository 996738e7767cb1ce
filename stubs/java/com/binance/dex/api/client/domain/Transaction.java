// Stands in for the Binance DEX Java SDK's Transaction, one transaction of GET /api/v1/transactions (timeStamp in
// ISO-8601 UTC with milliseconds, amounts as decimal strings); its fields carry the API's names.
package com.binance.dex.api.client.domain;

/**
 * This stub has fewer fields than the SDK's Transaction, which also carries ones such as orderId,
 * txAge and confirmBlocks.
 */
public class Transaction {
    private Long blockHeight;
    private Integer code;
    private String data;
    private String fromAddr;
    private String memo;
    private String timeStamp;
    private String toAddr;
    private String txAsset;
    private String txFee;
    private String txHash;
    private String txType;
    private String value;

    public Long getBlockHeight() {
        return blockHeight;
    }

    public void setBlockHeight(Long blockHeight) {
        this.blockHeight = blockHeight;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFromAddr() {
        return fromAddr;
    }

    public void setFromAddr(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getToAddr() {
        return toAddr;
    }

    public void setToAddr(String toAddr) {
        this.toAddr = toAddr;
    }

    public String getTxAsset() {
        return txAsset;
    }

    public void setTxAsset(String txAsset) {
        this.txAsset = txAsset;
    }

    public String getTxFee() {
        return txFee;
    }

    public void setTxFee(String txFee) {
        this.txFee = txFee;
    }

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
