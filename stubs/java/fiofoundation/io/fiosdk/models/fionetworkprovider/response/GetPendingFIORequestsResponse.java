// Stands in for the FIO SDK's (fiosdk_kotlin) GetPendingFIORequestsResponse: the answer of
// /v1/chain/get_pending_fio_requests, the funds requests to a public key (its account the payer).
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import fiofoundation.io.fiosdk.models.fionetworkprovider.FIORequestContent;

import java.util.List;

public class GetPendingFIORequestsResponse {
    @JsonProperty("requests")
    private List<FIORequestContent> requests;

    public List<FIORequestContent> getRequests() {
        return requests;
    }
}
