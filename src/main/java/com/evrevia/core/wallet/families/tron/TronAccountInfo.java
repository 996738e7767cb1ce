/*
 * Holds a Tron account record parsed by Jackson: resource data, permissions, address, asset
 * balances, TRX balance, creation and activity times, and bandwidth usage. Unknown keys are
 * ignored on read, and null fields are dropped on write. The permission and asset lists start as
 * an empty list, so an account with no entries can be iterated without a null check. Equality
 * depends on the latest operation time alone, so two snapshots with the same time count as equal
 * even if their balances or assets differ.
 */
package com.evrevia.core.wallet.families.tron;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "account_resource",
        "active_permission",
        "address",
        "assetV2",
        "balance",
        "create_time",
        "free_asset_net_usageV2",
        "free_net_usage",
        "latest_consume_free_time",
        "latest_opration_time",
        "owner_permission"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class TronAccountInfo implements Serializable {

    // Null when the record has no account_resource key.
    @JsonProperty("account_resource")
    private AccountResource accountResource;
    // Starts as an immutable empty list. A JSON array replaces it through the setter, but adding
    // to the default directly throws UnsupportedOperationException.
    @JsonProperty("active_permission")
    private List<ActivePermission> activePermission = Collections.emptyList();
    @JsonProperty("address")
    private String address;
    // Defaults to an immutable empty list when the key is absent. The setter's null handling
    // covers an explicit JSON null.
    @JsonProperty("assetV2")
    private List<AssetV2> assetV2 = Collections.emptyList();
    // Boxed, so a missing balance stays null rather than 0. Callers converting it to an amount
    // must check for null first.
    @JsonProperty("balance")
    private Long balance;
    @JsonProperty("create_time")
    private Long createTime;
    // Unlike the other two lists, this field has no default and is null when the key is absent.
    @JsonProperty("free_asset_net_usageV2")
    private List<FreeAssetNetUsageV2> freeAssetNetUsageV2;

    @JsonProperty("free_net_usage")
    private Long freeNetUsage;
    @JsonProperty("latest_consume_free_time")
    private Long latestConsumeFreeTime;
    // Primitive, so a record without this key leaves it at 0. equals compares this field and
    // nothing else.
    @JsonProperty("latest_opration_time")
    private long latestOprationTime;
    @JsonProperty("owner_permission")
    private OwnerPermission ownerPermission;
    // Fixed so that Java-serialized account snapshots stay readable across builds as long as the
    // fields are unchanged.
    private final static long serialVersionUID = -8439710213023362927L;

    @JsonProperty("account_resource")
    public AccountResource getAccountResource() {
        return accountResource;
    }

    @JsonProperty("account_resource")
    public void setAccountResource(AccountResource accountResource) {
        this.accountResource = accountResource;
    }

    @JsonProperty("active_permission")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public List<ActivePermission> getActivePermission() {
        return activePermission;
    }

    @JsonProperty("active_permission")
    public void setActivePermission(List<ActivePermission> activePermission) {
        this.activePermission = activePermission;
    }

    @JsonProperty("address")
    public String getAddress() {
        return address;
    }

    @JsonProperty("address")
    public void setAddress(String address) {
        this.address = address;
    }

    @JsonProperty("assetV2")
    public List<AssetV2> getAssetV2() {
        return assetV2;
    }

    // During deserialization, an explicit null for assetV2 becomes an empty list instead of null.
    // This keeps the non-null guarantee of the default value.
    @JsonProperty("assetV2")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    public void setAssetV2(List<AssetV2> assetV2) {
        this.assetV2 = assetV2;
    }

    @JsonProperty("balance")
    public Long getBalance() {
        return balance;
    }

    @JsonProperty("balance")
    public void setBalance(Long balance) {
        this.balance = balance;
    }

    @JsonProperty("create_time")
    public Long getCreateTime() {
        return createTime;
    }

    @JsonProperty("create_time")
    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    @JsonProperty("free_asset_net_usageV2")
    public List<FreeAssetNetUsageV2> getFreeAssetNetUsageV2() {
        return freeAssetNetUsageV2;
    }

    @JsonProperty("free_asset_net_usageV2")
    public void setFreeAssetNetUsageV2(List<FreeAssetNetUsageV2> freeAssetNetUsageV2) {
        this.freeAssetNetUsageV2 = freeAssetNetUsageV2;
    }

    @JsonProperty("free_net_usage")
    public Long getFreeNetUsage() {
        return freeNetUsage;
    }

    @JsonProperty("free_net_usage")
    public void setFreeNetUsage(Long freeNetUsage) {
        this.freeNetUsage = freeNetUsage;
    }

    @JsonProperty("latest_consume_free_time")
    public Long getLatestConsumeFreeTime() {
        return latestConsumeFreeTime;
    }

    @JsonProperty("latest_consume_free_time")
    public void setLatestConsumeFreeTime(Long latestConsumeFreeTime) {
        this.latestConsumeFreeTime = latestConsumeFreeTime;
    }

    @JsonProperty("latest_opration_time")
    public long getLatestOprationTime() {
        return latestOprationTime;
    }

    @JsonProperty("latest_opration_time")
    public void setLatestOprationTime(long latestOprationTime) {
        this.latestOprationTime = latestOprationTime;
    }

    @JsonProperty("owner_permission")
    public OwnerPermission getOwnerPermission() {
        return ownerPermission;
    }

    @JsonProperty("owner_permission")
    public void setOwnerPermission(OwnerPermission ownerPermission) {
        this.ownerPermission = ownerPermission;
    }

    // Returns false for null or for any object that is not a TronAccountInfo. Otherwise it matches
    // when the latest operation times are equal, ignoring balance, assets and every other field.
    @Override
    public boolean equals(Object info) {
        if (info == null) {
            return false;
        }
        if (!(info instanceof TronAccountInfo)) {
            return false;
        }
        return ((TronAccountInfo) info).getLatestOprationTime() == this.getLatestOprationTime();
    }


}
