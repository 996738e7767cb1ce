/*
 * Holds two frozen-supply figures parsed by Jackson: a day count and an amount. Unknown keys are
 * ignored on read, and null fields are omitted on write.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "forzen_days",
        "frozen_amount"
})
@JsonIgnoreProperties(ignoreUnknown = true) public class FrozenSupply implements Serializable {

    // The JSON key is spelled forzen_days. The field, both accessors and the property order all
    // use that same spelling, so renaming any one of them alone would stop the value from mapping.
    @JsonProperty("forzen_days")
    private Long forzenDays;
    // Boxed, so a missing frozen_amount stays null rather than 0.
    @JsonProperty("frozen_amount")
    private Long frozenAmount;

    @JsonProperty("forzen_days")
    public Long getForzenDays() {
        return forzenDays;
    }

    @JsonProperty("forzen_days")
    public void setForzenDays(Long forzenDays) {
        this.forzenDays = forzenDays;
    }

    @JsonProperty("frozen_amount")
    public Long getFrozenAmount() {
        return frozenAmount;
    }

    @JsonProperty("frozen_amount")
    public void setFrozenAmount(Long frozenAmount) {
        this.frozenAmount = frozenAmount;
    }

}
