// Stands in for the FIO SDK's (fiosdk_kotlin) GetFIOBalanceRequest:
// the JSON body of a /v1/chain/get_fio_balance call.
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetFIOBalanceRequest {
    @JsonProperty("fio_public_key")
    private final String fioPublicKey;

    public GetFIOBalanceRequest(String fioPublicKey) {
        this.fioPublicKey = fioPublicKey;
    }
}
