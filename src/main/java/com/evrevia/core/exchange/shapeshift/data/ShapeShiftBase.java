package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.util.MonetaryFormat;

import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * A reply of the exchange; one with an "error" field is an error reply.
 */
public abstract class ShapeShiftBase {
    public final boolean isError;
    public final String errorMessage;

    protected ShapeShiftBase(JSONObject data) {
        // Only an "error" field that is present and not null marks an error reply. A JSON null
        // counts as absent.
        errorMessage = data.optString("error", null);
        isError = errorMessage != null;
    }

    /**
     * A result made by the app, not read from a reply.
     *
     * @param exchange the exchange id (no result depends on it)
     * @param errorMessage null unless this is an error
     */
    protected ShapeShiftBase(String exchange, String errorMessage) {
        this.errorMessage = errorMessage;
        isError = errorMessage != null;
    }

    /** The decimal number of coins (a JSON string or number) at key, rounded to the units of the type. */
    protected static Value coins(CoinType type, JSONObject data, String key, RoundingMode rounding) {
        // A missing key throws JSONException. For example, "1.5" with a unit exponent of 8 becomes
        // 150000000 units.
        return type.value(MonetaryFormat.toUnits(data.get(key).toString(), type.getUnitExponent(), rounding));
    }
}
