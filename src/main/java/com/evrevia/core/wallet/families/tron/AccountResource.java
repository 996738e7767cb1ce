/*
 * Holds the account_resource object of a Tron account record as parsed by Jackson. Only the latest
 * energy consumption time is kept. Unknown keys are skipped when reading, and a null time is left
 * out when the object is written back to JSON.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "latest_consume_time_for_energy"
})
@JsonIgnoreProperties(ignoreUnknown = true) public class AccountResource implements Serializable {

    // Boxed Long, so a record without this key leaves it null rather than 0.
    @JsonProperty("latest_consume_time_for_energy")
    private Long latestConsumeTimeForEnergy;
    // Fixed so that Java-serialized instances stay readable across builds as long as the fields
    // are unchanged.
    private final static long serialVersionUID = -3748452035113409289L;

    @JsonProperty("latest_consume_time_for_energy")
    public Long getLatestConsumeTimeForEnergy() {
        return latestConsumeTimeForEnergy;
    }

    @JsonProperty("latest_consume_time_for_energy")
    public void setLatestConsumeTimeForEnergy(Long latestConsumeTimeForEnergy) {
        this.latestConsumeTimeForEnergy = latestConsumeTimeForEnergy;
    }

}
