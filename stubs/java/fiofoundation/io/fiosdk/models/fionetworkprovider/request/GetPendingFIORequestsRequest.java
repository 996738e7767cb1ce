// Stands in for the FIO SDK's (fiosdk_kotlin) GetPendingFIORequestsRequest: the JSON body of a
// /v1/chain/get_pending_fio_requests call (limit and offset left out when null: the chain's defaults).
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetPendingFIORequestsRequest {
    @JsonProperty("fio_public_key")
    private final String fioPublicKey;
    @JsonProperty("limit")
    private final Integer limit;
    @JsonProperty("offset")
    private final Integer offset;

    public GetPendingFIORequestsRequest(String fioPublicKey, Integer limit, Integer offset) {
        this.fioPublicKey = fioPublicKey;
        this.limit = limit;
        this.offset = offset;
    }
}
