// Stands in for the FIO SDK's (fiosdk_kotlin) GetPublicAddressRequest:
// the JSON body of a /v1/chain/get_pub_address call.
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetPublicAddressRequest {
    @JsonProperty("fio_address")
    private final String fioAddress;
    @JsonProperty("chain_code")
    private final String chainCode;
    @JsonProperty("token_code")
    private final String tokenCode;

    public GetPublicAddressRequest(String fioAddress, String chainCode, String tokenCode) {
        this.fioAddress = fioAddress;
        this.chainCode = chainCode;
        this.tokenCode = tokenCode;
    }
}
