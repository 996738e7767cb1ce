package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.coins.CoinType;

import org.json.JSONObject;

/**
 * Reply of "shift": {orderId?, deposit, extraId?}, the address that takes the deposit for an exchange at the
 * market rate.
 */
public final class ShapeShiftNormalTx extends ShapeShiftBaseTx {
    public final String orderId;

    /** @param depositType the type of the coins sent to the exchange */
    public ShapeShiftNormalTx(JSONObject data, CoinType depositType) throws ShapeShiftException {
        super(data);
        if (isError) {
            orderId = null;
        } else {
            try {
                // A deposit address that is not of depositType throws, and the reply is rejected.
                deposit = depositType.newAddress(data.getString("deposit"));
                // The order id may be absent. getTxStatus then asks by the deposit address only.
                orderId = data.optString("orderId", null);
            } catch (Exception e) {
                throw new ShapeShiftException("Could not parse object", e);
            }
        }
    }
}
