/*
 * Holds an account summary that Jackson decodes from JSON: a balance plus lists of address entries
 * and domain entries. Keys not declared here are ignored, so extra fields in a reply do not make
 * decoding fail.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FioAccountInfo implements Serializable {

    /**
     * Boxed, so it stays null when the JSON has no balance key instead of reading as 0.
     */
    @JsonProperty("balance")
    private Long balance;

    @JsonProperty("fio_addresses")
    private List<FioAccountAddressInfo> addresses;

    @JsonProperty("fio_domains")
    private List<FioAccountDomainInfo> domains;

    public FioAccountInfo() {
    }

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public List<FioAccountAddressInfo> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<FioAccountAddressInfo> addresses) {
        this.addresses = addresses;
    }

    public List<FioAccountDomainInfo> getDomains() {
        return domains;
    }

    public void setDomains(List<FioAccountDomainInfo> domains) {
        this.domains = domains;
    }
}
