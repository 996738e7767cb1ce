/*
 * Jackson binding for one permission level of an action, an actor and a permission name, with
 * unknown keys ignored.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A permission level (actor, permission) that authorizes an action. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FioAuthorization {
    @JsonProperty("actor")
    private String actor;
    @JsonProperty("permission")
    private String permission;

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
