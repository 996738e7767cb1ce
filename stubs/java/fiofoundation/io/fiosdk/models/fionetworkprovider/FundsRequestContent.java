// Stands in for the FIO SDK's (fiosdk_kotlin) FundsRequestContent: the decrypted content of a funds request
// (FIO's new_funds_content), what the payee asks the payer for.
package fiofoundation.io.fiosdk.models.fionetworkprovider;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FundsRequestContent {
    @JsonProperty("payee_public_address")
    private String payeeTokenPublicAddress;
    @JsonProperty("amount")
    private String amount;
    @JsonProperty("chain_code")
    private String chainCode;
    @JsonProperty("token_code")
    private String tokenCode;
    @JsonProperty("memo")
    private String memo;
    @JsonProperty("hash")
    private String hash;
    @JsonProperty("offline_url")
    private String offlineUrl;

    /** The payee's address on the requested token's chain. */
    public String getPayeeTokenPublicAddress() {
        return payeeTokenPublicAddress;
    }

    public String getAmount() {
        return amount;
    }

    public String getChainCode() {
        return chainCode;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public String getMemo() {
        return memo;
    }
}
