/*
 * Maps one page of account action history from JSON: a list of action items and a last
 * irreversible block number. Unknown keys are skipped when reading, and null fields are left out
 * when writing.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "actions", "last_irreversible_block" })
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioAction {

    @JsonProperty("actions")
    private List<FioActionItem> actions;

    // Primitive, so it reads 0 when the key is absent and is always written on output, unlike a
    // null action list.
    @JsonProperty("last_irreversible_block")
    private long lastIrreversibleBlock;

    public FioAction() {
    }

    public List<FioActionItem> getActions() {
        return actions;
    }

    public void setActions(List<FioActionItem> actions) {
        this.actions = actions;
    }

    public long getLastIrreversibleBlock() {
        return lastIrreversibleBlock;
    }

    public void setLastIrreversibleBlock(long lastIrreversibleBlock) {
        this.lastIrreversibleBlock = lastIrreversibleBlock;
    }
}
