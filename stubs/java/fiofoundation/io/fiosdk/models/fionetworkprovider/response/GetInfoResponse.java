// Stands in for the FIO SDK's (fiosdk_kotlin) GetInfoResponse: the answer of /v1/chain/get_info.
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

/**
 * Keeps only four of the get_info fields. The SDK's GetInfoResponse also holds others, such as the
 * head block id.
 */
public class GetInfoResponse {
    @JsonProperty("chain_id")
    private String chainId;
    @JsonProperty("head_block_num")
    private BigInteger headBlockNumber;
    @JsonProperty("head_block_time")
    private String headBlockTime;
    @JsonProperty("last_irreversible_block_num")
    private BigInteger lastIrreversibleBlockNumber;

    public String getChainId() {
        return chainId;
    }

    public BigInteger getHeadBlockNumber() {
        return headBlockNumber;
    }

    /** UTC, e.g. 2020-04-01T12:00:00.500 */
    public String getHeadBlockTime() {
        return headBlockTime;
    }

    public BigInteger getLastIrreversibleBlockNumber() {
        return lastIrreversibleBlockNumber;
    }
}
