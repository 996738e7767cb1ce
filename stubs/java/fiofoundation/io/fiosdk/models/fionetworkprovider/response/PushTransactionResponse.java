// Stands in for the FIO SDK's (fiosdk_kotlin) PushTransactionResponse: the answer of /v1/chain/push_transaction,
// the transaction id and the transaction as the chain processed it (id, block_num, block_time, action_traces...).
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class PushTransactionResponse {
    @JsonProperty("transaction_id")
    private String transactionId;
    @JsonProperty("processed")
    private Map<String, Object> processed;

    public String getTransactionId() {
        return transactionId;
    }

    public Map<String, Object> getProcessed() {
        return processed;
    }
}
