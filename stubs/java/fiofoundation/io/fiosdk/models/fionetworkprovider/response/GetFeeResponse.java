// Stands in for the FIO SDK's (fiosdk_kotlin) GetFeeResponse: the answer of /v1/chain/get_fee (in SUFs).
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

public class GetFeeResponse {
    @JsonProperty("fee")
    private BigInteger fee;

    public BigInteger getFee() {
        return fee;
    }
}
