/*
 * Jackson binding for the act of an action trace, with unknown JSON keys ignored. getActors turns
 * the authorization list into the actors' names, in list order.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The act of an action trace: the contract account, the action name, its authorizations and data. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioAct {
    @JsonProperty("account")
    private String account;
    @JsonProperty("name")
    private String name;
    /**
     * The JSON key is the singular "authorization", but the field holds the whole list.
     */
    @JsonProperty("authorization")
    private List<FioAuthorization> authorizations;
    /**
     * Data stays a generic map, so its keys and nesting are whatever the action's JSON holds.
     */
    @JsonProperty("data")
    private Map<String, Object> data;

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FioAuthorization> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(List<FioAuthorization> authorizations) {
        this.authorizations = authorizations;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /** The actors of the authorizations. */
    @JsonIgnore
    public List<String> getActors() {
        // Gives one entry per authorization, in the same order; an actor that appears twice stays
        // in twice.
        List<String> actors = new ArrayList<>();
        for (FioAuthorization authorization : authorizations) {
            actors.add(authorization.getActor());
        }
        return actors;
    }
}
