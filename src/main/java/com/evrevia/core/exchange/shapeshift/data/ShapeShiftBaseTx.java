package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.wallet.AbstractAddress;

import org.json.JSONObject;

public abstract class ShapeShiftBaseTx extends ShapeShiftBase {

    public String pair;
    /** Deposit address */
    public AbstractAddress deposit;
    /** The address to send the shifted output funds to */
    public AbstractAddress withdrawal;
    /** Optional extra ID */
    public String extraId;

    protected ShapeShiftBaseTx(JSONObject data) {
        super(data);
        // An absent or empty extraId is stored as null rather than an empty string, so callers
        // only need a null check.
        extraId = !data.optString("extraId").equalsIgnoreCase("") ? data.optString("extraId", null) : null;
    }

    protected ShapeShiftBaseTx(String exchange, String errorMessage) {
        super(exchange, errorMessage);
        extraId = null;
    }
}
