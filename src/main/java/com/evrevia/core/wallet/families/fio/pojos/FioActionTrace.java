/*
 * Maps one action trace: its transaction id, block data, receipt, receiver and the act with its
 * authorizations. Two helpers answer whether a given account name took part, either as one of the
 * act's authorizing actors or as the receiver. Both compare names with exact, case-sensitive
 * String equality.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "trx_id", "block_num", "block_time", "producer_block_id", "receipt", "receiver", "act" })
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioActionTrace {
    // Read by FioActionItem.getTxId as the item's transaction id.
    @JsonProperty("trx_id")
    private String transactionId;
    @JsonProperty("block_num")
    private long blockNumber;
    @JsonProperty("block_time")
    private String blockTimeStamp;
    @JsonProperty("producer_block_id")
    private String producerBlockId;
    @JsonProperty("receipt")
    private FioActionReceipt fioActionReceipt;
    @JsonProperty("receiver")
    private String receiver;
    @JsonProperty("act")
    private FioAct act;

    public FioActionTrace() {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    public String getBlockTimeStamp() {
        return blockTimeStamp;
    }

    public void setBlockTimeStamp(String blockTimeStamp) {
        this.blockTimeStamp = blockTimeStamp;
    }

    public String getProducerBlockId() {
        return producerBlockId;
    }

    public void setProducerBlockId(String producerBlockId) {
        this.producerBlockId = producerBlockId;
    }

    public FioActionReceipt getFioActionReceipt() {
        return fioActionReceipt;
    }

    public void setFioActionReceipt(FioActionReceipt fioActionReceipt) {
        this.fioActionReceipt = fioActionReceipt;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public FioAct getAct() {
        return act;
    }

    public void setAct(FioAct act) {
        this.act = act;
    }

    // Walks the act's authorizations in order and stops at the first whose actor equals
    // accountName; an empty list returns false. It expects act, its authorization list and each
    // actor to be non-null, or it throws NullPointerException.
    public boolean isAnActor(String accountName) {
        boolean isAnActor = false;

        for (FioAuthorization authorization : this.getAct().getAuthorizations()) {
            if (authorization.getActor().equals(accountName)) {
                isAnActor = true;
                break;
            }
        }

        return isAnActor;
    }

    // Calls equals on the stored receiver, so receiver must be set. A null accountName then just
    // returns false, while a null receiver throws NullPointerException.
    public boolean isReceiver(String accountName) {
        return this.getReceiver().equals(accountName);
    }
}
