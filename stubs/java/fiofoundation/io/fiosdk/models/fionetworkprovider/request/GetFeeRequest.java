// Stands in for the FIO SDK's (fiosdk_kotlin) GetFeeRequest:
// the JSON body of a /v1/chain/get_fee call.
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetFeeRequest {
    @JsonProperty("end_point")
    private final String endPoint;
    @JsonProperty("fio_address")
    private final String fioAddress;

    public GetFeeRequest(String endPoint, String fioAddress) {
        this.endPoint = endPoint;
        this.fioAddress = fioAddress;
    }
}
