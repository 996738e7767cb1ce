/*
 * Jackson reads an account permission into this bean and writes it back without null fields. It
 * has no getters, so its values are reached only through the annotated fields, and
 * ActivePermission adds an operations field to it.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** The owner permission of an account: the keys ({address, weight}) whose weights must reach the threshold. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OwnerPermission implements Serializable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("permission_name")
    private String permissionName;
    @JsonProperty("threshold")
    private Long threshold;
    /**
     * Each key object stays an untyped map, so its address and weight come back as whatever types
     * Jackson chose.
     */
    @JsonProperty("keys")
    private List<Map<String, Object>> keys;
    private final static long serialVersionUID = 1893346110972519508L;
}
