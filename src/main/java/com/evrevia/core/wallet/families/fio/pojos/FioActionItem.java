/*
 * Maps one entry of an action history list: its global and account sequence numbers, block number
 * and time, and a nested trace. getTxId reads the transaction id from that trace, and the static
 * comparator lets callers sort a list of items by global sequence.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Comparator;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "global_action_seq", "account_action_seq", "block_num", "block_time", "action_trace" })
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioActionItem {

    @JsonProperty("global_action_seq")
    private long globalActionSeq;

    @JsonProperty("account_action_seq")
    private long accountActionSeq;

    @JsonProperty("block_num")
    private long blockNumber;

    @JsonProperty("block_time")
    private String blockTimeStamp;

    @JsonProperty("action_trace")
    private FioActionTrace actionTrace;

    // Sets -1 first so that, if the JSON has no block_num key, the field keeps -1 and a missing
    // number can be told apart from a decoded 0.
    public FioActionItem() {
        this.blockNumber = -1;
    }

    public long getGlobalActionSeq() {
        return globalActionSeq;
    }

    public void setGlobalActionSeq(long globalActionSeq) {
        this.globalActionSeq = globalActionSeq;
    }

    public long getAccountActionSeq() {
        return accountActionSeq;
    }

    public void setAccountActionSeq(long accountActionSeq) {
        this.accountActionSeq = accountActionSeq;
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

    public FioActionTrace getActionTrace() {
        return actionTrace;
    }

    public void setActionTrace(FioActionTrace actionTrace) {
        this.actionTrace = actionTrace;
    }

    // Delegates to the nested trace, so actionTrace must be set; with no action_trace in the JSON
    // this throws NullPointerException.
    public String getTxId() {
        return actionTrace.getTransactionId();
    }

    // Sorting with this puts the smaller global sequence first, e.g. an item with sequence 5 comes
    // before one with 9.
    public static Comparator<FioActionItem> GlobalSequenceComparator = new Comparator<FioActionItem>() {
        @Override
        public int compare(FioActionItem s1, FioActionItem s2) {
            long actionSeq1 = s1.getGlobalActionSeq();
            long actionSeq2 = s2.getGlobalActionSeq();

            //ascending order
            return (actionSeq1 > actionSeq2) ? 1 : -1;
        }
    };
}
