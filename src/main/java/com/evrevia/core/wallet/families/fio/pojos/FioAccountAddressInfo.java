package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A FIO address (name@domain) of the account and when it expires, as get_fio_names lists it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioAccountAddressInfo implements Serializable {
    /**
     * Read under the API's snake_case names. Unknown fields in the reply are ignored.
     */
    @JsonProperty("fio_address")
    private String address;
    /**
     * The expiration is kept as the server's text and not parsed here.
     */
    @JsonProperty("expiration")
    private String expiration;
}
