/*
 * Holds a Tron transaction receipt parsed by Jackson: energy used by the origin and in total, the
 * bandwidth fee and usage, and a result string. All numeric fields are boxed Longs, so a key
 * absent from the JSON stays null rather than zero. Null fields are omitted on write. Unknown keys
 * are ignored, so extra receipt fields do not break parsing.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "origin_energy_usage",
        "energy_usage_total",
        "net_fee",
        "net_usage",
        "result"
})
@JsonIgnoreProperties(ignoreUnknown = true) public class Receipt {

    // Boxed so that a missing reading can be told apart from a zero one. Callers doing arithmetic
    // on this or the other counters must check for null first.
    @JsonProperty("origin_energy_usage")
    private Long originEnergyUsage;
    @JsonProperty("energy_usage_total")
    private Long energyUsageTotal;
    @JsonProperty("net_fee")
    private Long netFee;
    @JsonProperty("net_usage")
    private Long netUsage;
    // Kept as the raw text from the JSON, with no parsing into an enum. Callers compare the string
    // themselves.
    @JsonProperty("result")
    private String result;

    @JsonProperty("origin_energy_usage")
    public Long getOriginEnergyUsage() {
        return originEnergyUsage;
    }

    @JsonProperty("origin_energy_usage")
    public void setOriginEnergyUsage(Long originEnergyUsage) {
        this.originEnergyUsage = originEnergyUsage;
    }

    @JsonProperty("energy_usage_total")
    public Long getEnergyUsageTotal() {
        return energyUsageTotal;
    }

    @JsonProperty("energy_usage_total")
    public void setEnergyUsageTotal(Long energyUsageTotal) {
        this.energyUsageTotal = energyUsageTotal;
    }

    @JsonProperty("net_fee")
    public Long getNetFee() {
        return netFee;
    }

    @JsonProperty("net_fee")
    public void setNetFee(Long netFee) {
        this.netFee = netFee;
    }

    @JsonProperty("net_usage")
    public Long getNetUsage() {
        return netUsage;
    }

    @JsonProperty("net_usage")
    public void setNetUsage(Long netUsage) {
        this.netUsage = netUsage;
    }

    @JsonProperty("result")
    public String getResult() {
        return result;
    }

    @JsonProperty("result")
    public void setResult(String result) {
        this.result = result;
    }

}
