/*
 * A Jackson-mapped, serializable pair of an address voted for and its vote count, read from and
 * written to the vote_address and vote_count JSON keys.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "vote_address",
        "vote_count"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Vote implements Serializable {

    @JsonProperty("vote_address")
    private String voteAddress;
    // Boxed so that a missing count stays null and, under NON_NULL, is left out on write.
    @JsonProperty("vote_count")
    private Long voteCount;
    // A fixed serial version, so Java serialization does not compute the id from the class shape.
    private final static long serialVersionUID = -6910150504251871278L;

    @JsonProperty("vote_address")
    public String getVoteAddress() {
        return voteAddress;
    }

    @JsonProperty("vote_address")
    public void setVoteAddress(String voteAddress) {
        this.voteAddress = voteAddress;
    }

    @JsonProperty("vote_count")
    public Long getVoteCount() {
        return voteCount;
    }

    @JsonProperty("vote_count")
    public void setVoteCount(Long voteCount) {
        this.voteCount = voteCount;
    }

}
