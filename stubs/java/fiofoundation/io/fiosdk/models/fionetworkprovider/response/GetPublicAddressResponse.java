// Stands in for the FIO SDK's (fiosdk_kotlin) GetPublicAddressResponse: the answer of /v1/chain/get_pub_address.
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetPublicAddressResponse {
    @JsonProperty("public_address")
    private String publicAddress;

    public String getPublicAddress() {
        return publicAddress;
    }
}
