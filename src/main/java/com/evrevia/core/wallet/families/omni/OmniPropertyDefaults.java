/*
 * Supplies built-in Omni property metadata as JSON for each coin type. A static map ties the main
 * Omni coin type to a JSON array literal. getOmniPropertyDefaults parses that literal into a new
 * JSONArray on each call and falls back to an empty array for an unmapped type or a parse error.
 */
package com.evrevia.core.wallet.families.omni;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.OmniMain;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class OmniPropertyDefaults {
    /**
     * JSON array literal holding two property records, with propertyid 1 and 31, each giving
     * symbol, name, divisibility, issuance and icon fields; it is parsed again on every lookup
     * rather than cached.
     */
    static final String omniprop = "[\n" +
        "  {\n" +
        "    \"propertyid\": 1,\n" +
        "    \"symbol\": \"OMNI\",\n" +
        "    \"name\": \"Omni\",\n" +
        "    \"category\": \"N/A\",\n" +
        "    \"subcategory\": \"N/A\",\n" +
        "    \"data\": \"Omni serve as the binding between Bitcoin, smart properties and contracts created on the Omni Layer.\",\n" +
        "    \"url\": \"http://www.omnilayer.org\",\n" +
        "    \"verified\": true,\n" +
        "    \"divisible\": true,\n" +
        "    \"issuer\": \"1EXoDusjGwvnjZUyKkxZ4UHEf77z6A5S4P\",\n" +
        "    \"creationtxid\": \"0000000000000000000000000000000000000000000000000000000000000000\",\n" +
        "    \"fixedissuance\": false,\n" +
        "    \"totaltokens\": \"616042.09663142\",\n" +
        "    \"icon\": \"https://configuration.wallet.example/sponsors/icons/omni.png\"\n" +
        "  },\n" +
        "  {\n" +
        "    \"propertyid\": 31,\n" +
        "    \"symbol\": \"USDT\",\n" +
        "    \"name\": \"TetherUS\",\n" +
        "    \"category\": \"Financial and insurance activities\",\n" +
        "    \"subcategory\": \"Activities auxiliary to financial service and insurance activities\",\n" +
        "    \"data\": \"The next paradigm of money.\",\n" +
        "    \"url\": \"https://tether.to\",\n" +
        "    \"verified\": true,\n" +
        "    \"divisible\": true,\n" +
        "    \"issuer\": \"3MbYQMMmSkC3AgWkj9FMo5LsPTW1zBTwXL\",\n" +
        "    \"creationtxid\": \"5ed3694e8a4fa8d3ec5c75eb6789492c69e65511522b220e94ab51da2b6dd53f\",\n" +
        "    \"fixedissuance\": false,\n" +
        "    \"totaltokens\": \"419951600.00000000\",\n" +
        "    \"icon\": \"https://configuration.wallet.example/sponsors/icons/tether.png\"\n" +
        "  }\n" +
        "]";

    /**
     * Mutable public map from coin type to JSON text, filled once at class load with a single
     * entry for OmniMain.get(); lookups depend on CoinType equality and hashing.
     */
    public static HashMap<CoinType, String> typeProp = new HashMap<CoinType, String>() {{
        put(OmniMain.get(), omniprop);
    }};

    public static JSONArray getOmniPropertyDefaults(CoinType type) {
        try {
            if (typeProp.containsKey(type))
                return new JSONArray(typeProp.get(type));
        } catch (JSONException e) {
            // A malformed literal is only printed here, so control falls through to the
            // empty-array return instead of throwing.
            e.printStackTrace();
        }

        // Callers get an empty array, never null, for any type without defaults.
        return new JSONArray();
    }
}
