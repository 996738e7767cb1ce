// Stands in for the FIO SDK's (fiosdk_kotlin) PushTransactionRequest:
// the JSON body of a /v1/chain/push_transaction call.
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PushTransactionRequest {
    @JsonProperty("signatures")
    private final List<String> signatures;
    @JsonProperty("compression")
    private final int compression;
    @JsonProperty("packed_context_free_data")
    private final String packedContextFreeData;
    @JsonProperty("packed_trx")
    private final String packedTrx;

    public PushTransactionRequest(List<String> signatures, int compression, String packedContextFreeData,
                                  String packedTrx) {
        this.signatures = signatures;
        this.compression = compression;
        this.packedContextFreeData = packedContextFreeData;
        this.packedTrx = packedTrx;
    }
}
