package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A FIO domain of the account, when it expires and whether anyone may register addresses on it (1). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioAccountDomainInfo implements Serializable {
    @JsonProperty("fio_domain")
    private String domain;
    /**
     * The expiration stays in the server's string form.
     */
    @JsonProperty("expiration")
    private String expiration;
    /**
     * The API sends a number here, not a boolean.
     */
    @JsonProperty("is_public")
    private int isPublic;
}
