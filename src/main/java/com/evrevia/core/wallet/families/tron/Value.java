package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The value of a contract's parameter: the transfer's addresses, amount and token (asset_name), or the contract
 * called and the TRX sent with the call.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Value {

    @JsonProperty("amount")
    private Long amount;
    @JsonProperty("owner_address")
    private String ownerAddress;
    @JsonProperty("to_address")
    private String toAddress;
    /**
     * Hex or text, depending on whether the transaction was printed with visible.
     */
    @JsonProperty("asset_name")
    private String assetName;
    @JsonProperty("contract_address")
    private String contractAddress;
    /**
     * Fields that a contract type does not carry stay null. A transfer has to_address and amount;
     * a call has contract_address and call_value.
     */
    @JsonProperty("call_value")
    private Long callValue;

    public Long getAmount() {
        return amount;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getContractAddress() {
        return contractAddress;
    }

    public Long getCallValue() {
        return callValue;
    }
}
