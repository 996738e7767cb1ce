// Stands in for the FIO SDK's (fiosdk_kotlin) GetFIOBalanceResponse: the answer of /v1/chain/get_fio_balance
// (in SUFs, 10^-9 FIO).
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

public class GetFIOBalanceResponse {
    @JsonProperty("balance")
    private BigInteger balance;

    public BigInteger getBalance() {
        return balance;
    }
}
