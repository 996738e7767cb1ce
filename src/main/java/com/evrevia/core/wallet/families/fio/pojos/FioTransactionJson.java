/*
 * Maps a transaction read as JSON: its id, block number and time, and the list of action traces it
 * produced. The traces list is filled from either a "traces" or an "action_traces" key, so both
 * reply shapes decode into the same field. The static comparator orders transactions by block
 * number.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Comparator;
import java.util.List;

@JsonPropertyOrder({ "id", "block_num", "block_time", "traces" })
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioTransactionJson {

    @JsonProperty("id")
    private String id;

    @JsonProperty("block_num")
    private long blockNumber;

    @JsonProperty("block_time")
    private String blockTimeStamp;

    // The alias only affects reading; when the object is written back, the list goes out under
    // "traces".
    @JsonProperty("traces")
    @JsonAlias({ "action_traces" })
    private List<FioActionTrace> traces;

    public FioTransactionJson() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<FioActionTrace> getTraces() {
        return traces;
    }

    public void setTraces(List<FioActionTrace> traces) {
        this.traces = traces;
    }

    // Long.compare returns a negative, zero or positive result. For example, blocks 10 and 12 give
    // a negative value so 10 sorts first, and equal block numbers compare as 0.
    public static Comparator<FioTransactionJson> BlockNumberComparator = new Comparator<FioTransactionJson>() {
        @Override
        public int compare(FioTransactionJson s1, FioTransactionJson s2) {
            long blockNo1 = s1.getBlockNumber();
            long blockNo2 = s2.getBlockNumber();

            //ascending order
            return Long.compare(blockNo1, blockNo2);
        }
    };
}
