/*
 * Represents a NEM mosaic as a token coin type under a parent NEM coin, built from a mosaic
 * definition JSON object through fromJson. fromJson parses the creator key, the id, the properties
 * array and an optional levy. The private constructor then derives the coin id, symbol, unit
 * exponent and URI scheme. The supply field in NemMosaicProperties starts null and is filled only
 * by setMosaicSupply, so until then the supply falls back to the initial supply.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.NemFamily;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.io.Serializable;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mosaic extends NemFamily {


    private NemAddress creator;
    private NemMosaicId mosaicId;
    private NemMosaicProperties properties;
    private NemLevy levy;
    private String description;
    private String originalJSON;


    private Mosaic(CoinType parentType, NemAddress creator, NemMosaicId mosaicId, NemMosaicProperties properties, NemLevy levy, JSONObject mosaic) {
        this.creator = creator;
        this.mosaicId = mosaicId;
        this.properties = properties;
        this.levy = levy;
        this.originalJSON = mosaic.toString();
        // The coin id is namespace.name.parentId; for example, namespace foo, name bar and parent
        // id nem give foo.bar.nem.
        this.id = mosaicId.getCoinTypeId(parentType);
        this.name = mosaicId.getName();
        this.parentType = parentType;
        String symbol = mosaicId.getNamespaceId() + ":" + mosaicId.getName();
        // When CoinID already supports the plain namespace:name symbol, the lowercased parent
        // symbol and a dash are put in front, so parent XEM and foo:bar become xem-foo:bar;
        // otherwise foo:bar is used as is.
        if (CoinID.isSymbolSupported(symbol)) {
            this.symbols = new String[] { getParentType().getSymbol().toLowerCase() + "-" + symbol};
        } else {
            this.symbols = new String[] { symbol };

        }
        // Divisibility is the number of decimal places, so it becomes the unit exponent that
        // scales raw amounts.
        unitExponent = properties.divisibility;
        uriSchemes = new String[]{parentType.getUriScheme()};
        icon = "https://icons.wallet.example/" + getParentType().getId() + "/mosaic/" + mosaicId.toString().replace(":", "_") + ".png";
        minNonDust = value(1L);
    }

    public static Mosaic fromJson(JSONObject mosaic, CoinType parentCoinType) throws JSONException, AddressMalformedException {

        // The creator field holds a hex public key. NemAddress derives the address from it,
        // picking the testnet or mainnet version byte from the parent coin type, and throws
        // AddressMalformedException if the checksum check fails.
        NemAddress creator = new NemAddress(parentCoinType, Hex.decode(mosaic.getString("creator")));
        String name = mosaic.getJSONObject("id").getString("name");
        String namespaceId = mosaic.getJSONObject("id").getString("namespaceId");
        NemMosaicProperties properties = NemMosaicProperties.fromJSON(mosaic.optJSONArray("properties"));
        NemLevy levy = null;
        // A levy is parsed only when the key is present and its object is non-empty, so an empty
        // levy object leaves levy null.
        if(mosaic.has("levy") && mosaic.getJSONObject("levy").length() > 0)
            levy = NemLevy.fromJSON(mosaic.getJSONObject("levy"));
        NemMosaicId mosaicId = new NemMosaicId(namespaceId, name);

        return new Mosaic(parentCoinType, creator, mosaicId, properties, levy, mosaic);
    }


    public NemAddress getCreator() {
        return creator;
    }

    public NemMosaicId getMosaicId() {
        return mosaicId;
    }

    @Override
    public String getSubTypeAssetId() {
        return mosaicId.getCoinTypeId();
    }

    private long getInitialSupply() {
        return this.properties.initialSupply;
    }

    private long getRawInitialSupply() {
        return (long) (getInitialSupply() * Math.pow(10, getDivisibility()));
    }

    /**
     * Returns the supply set through setMosaicSupply if there is one, otherwise the initial supply
     * from the definition.
     */
    public long getSupply() {
        if (this.properties.supply != null) {
            return this.properties.supply;
        }

        return getInitialSupply();
    }

    /**
     * Scales the whole-unit supply by 10^divisibility; for example, supply 1000 with divisibility
     * 6 gives 1,000,000,000. The long cast truncates the double result.
     */
    public long getRawSupply() {
        return ((long) (getSupply() * Math.pow(10, getDivisibility())));
    }


    public String getOriginalJSONString() {
        return originalJSON;
    }

    public Integer getDivisibility() {
        return this.properties.divisibility;
    }

    public String getNamespaceId() {
        return mosaicId.getNamespaceId();
    }

    public NemLevy getLevy() {
        return levy;
    }

    /**
     * getSupply and getRawSupply prefer this value over the initial supply, and passing null
     * brings back the fallback.
     */
    public void setMosaicSupply(Long mosaicSupply) {
            this.properties.supply = mosaicSupply;
    }

    public boolean hasMutableSupply() {
        return this.properties.supplyMutable;
    }

    private static class NemMosaicProperties implements Serializable {

        int divisibility;
        long initialSupply;
        Long supply;
        boolean transferable;
        boolean supplyMutable;

        /**
         * Flattens the array of name/value objects into one JSONObject keyed by name, storing each
         * value as a string that the opt getters parse. A later entry with the same name replaces
         * an earlier one. Missing or unparsable properties take the defaults: divisibility 0,
         * initial supply 1000, supply not mutable, transferable.
         */
        public static NemMosaicProperties fromJSON(JSONArray properties) {
            JSONObject props = new JSONObject();
            for(int i = 0; i < properties.length(); i++) {
                try {
                    JSONObject obj = properties.getJSONObject(i);
                    props.put(obj.optString("name"), obj.optString("value"));
                } catch (JSONException e) {
                    // skip malformed entries
                }
            }
            return new NemMosaicProperties(props.optInt("divisibility", 0), props.optLong("initialSupply", 1000), props.optBoolean("supplyMutable", false), props.optBoolean("transferable", true));
        }

        private NemMosaicProperties(int divisibility, long initialSupply, boolean supplyMutable, boolean transferable) {
            this.divisibility = divisibility;
            this.initialSupply = initialSupply;
            this.transferable = transferable;
            this.supplyMutable = supplyMutable;
        }

    }

    public static class NemLevy implements Serializable {

        private final String recipient;
        private final Long fee;
        private final Integer type;
        private final NemMosaicId mosaicId;

        public static NemLevy fromJSON(JSONObject levy) throws JSONException {

            Long fee = levy.getLong("fee");
            String recipient = levy.getString("recipient");
            Integer type = levy.getInt("type");
            NemMosaicId mosaicId = new NemMosaicId(levy.getJSONObject("mosaicId"));

            return new NemLevy(fee, recipient, type, mosaicId);
        }

        private NemLevy(Long fee, String recipient, Integer type, NemMosaicId mosaicId) {
            this.fee = fee;
            this.recipient = recipient;
            this.type = type;
            this.mosaicId = mosaicId;
        }

        /**
         * Type 1 returns the fixed fee. Any other type takes fee per 10000 of the amount using
         * integer division, so amount 50000 with fee 150 gives 750, and any result under 1 becomes
         * 0.
         */
        public Long getFee(Long amount) {
            if (type.equals(1)) {
                return fee;
            } else {
                return ((amount * fee) / 10000);
            }
        }

        public NemMosaicId getMosaicId() {
            return mosaicId;
        }

        public Long getFee() {
            return fee;
        }

        public String getRecipient() {
            return recipient;
        }

        public Integer getType() {
            return type;
        }
    }

    public byte[] toBytes() {
        return mosaicId.toBytes();
    }


}
