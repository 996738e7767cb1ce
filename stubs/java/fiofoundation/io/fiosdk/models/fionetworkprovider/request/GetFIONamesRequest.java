// Stands in for the FIO SDK's (fiosdk_kotlin) GetFIONamesRequest:
// the JSON body of a /v1/chain/get_fio_names call.
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetFIONamesRequest {
    @JsonProperty("fio_public_key")
    private final String fioPublicKey;

    public GetFIONamesRequest(String fioPublicKey) {
        this.fioPublicKey = fioPublicKey;
    }
}
