package com.evrevia.core.wallet.families.omni;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.BitFamily;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Omni Layer property (token) as a sub-type of the coin whose chain carries it (OmniMain), built from an
 * OmniPropertyDefaults entry. Its addresses are the parent's; a divisible property has 8 decimals, else none. Its
 * id is "&lt;property id&gt;.&lt;parent id&gt;".
 */
public class OmniProperty extends BitFamily {
    private final int mPropertyId;
    private final boolean mVerified;

    /** json: propertyid, symbol, name, divisible, icon, verified. */
    public OmniProperty(CoinType parentType, JSONObject json) throws JSONException {
        this.parentType = parentType;
        mPropertyId = json.getInt("propertyid");
        // A property counts as unverified unless the entry says otherwise.
        mVerified = json.optBoolean("verified", false);
        id = generateSubTypeId(String.valueOf(mPropertyId), parentType);
        name = json.getString("name");
        symbols = new String[]{json.getString("symbol")};
        uriSchemes = new String[]{parentType.getUriScheme()};
        // Divisible is the default when the key is absent. With 8 decimals, 150000000 smallest
        // units show as 1.5; with 0 they show as 150000000.
        unitExponent = json.optBoolean("divisible", true) ? 8 : 0;
        // This stays null when the entry has no icon.
        icon = json.optString("icon", null);
        minNonDust = value(1L);
        // The property uses the parent's BIP44 coin index, so it derives the same keys and
        // addresses as the parent.
        bip44Index = parentType.getBip44Index();
        // a property lives on its parent's chain and addresses
        family = parentType.getFamily();
        addressHeader = parentType.getAddressHeader();
        p2shHeader = parentType.getP2SHHeader();
        dumpedPrivateKeyHeader = parentType.getDumpedPrivateKeyHeader();
        segwitAddressHrp = parentType.getSegwitAddressHrp();
        isSegWit = parentType.isSegWit();
        keySchemes = parentType.getKeySchemes();
        feePolicy = parentType.getFeePolicy();
    }

    public int getPropertyid() {
        return mPropertyId;
    }

    @Override
    public String getSubTypeAssetId() {
        return String.valueOf(mPropertyId);
    }

    @Override
    public CoinType aliasOf() {
        return getParentType();
    }

    @Override
    public boolean isVerified() {
        return mVerified;
    }
}
