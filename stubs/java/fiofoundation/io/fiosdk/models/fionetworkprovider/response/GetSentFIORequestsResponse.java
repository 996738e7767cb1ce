// Stands in for the FIO SDK's (fiosdk_kotlin) GetSentFIORequestsResponse: the answer of
// /v1/chain/get_sent_fio_requests, the funds requests a public key sent (its account the payee), with their status.
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import fiofoundation.io.fiosdk.models.fionetworkprovider.FIORequestContent;

import java.util.List;

public class GetSentFIORequestsResponse {
    @JsonProperty("requests")
    private List<FIORequestContent> requests;

    public List<FIORequestContent> getRequests() {
        return requests;
    }
}
