package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;

import java.math.RoundingMode;
import java.util.Date;

import org.json.JSONObject;

/**
 * Reply of "sendamount": {deposit, depositAmount, expiration (ms), extraId?}, the address and the amount that
 * buy a fixed withdrawal amount until the expiration.
 */
public final class ShapeShiftAmountTx extends ShapeShiftBaseTx {
    /** To send, rounded up to a unit of the deposit type. */
    public final Value depositAmount;
    public final Date expiration;

    /** @param depositType the type of the coins sent to the exchange */
    public ShapeShiftAmountTx(JSONObject data, CoinType depositType) throws ShapeShiftException {
        super(data);
        if (isError) {
            depositAmount = null;
            expiration = null;
        } else {
            try {
                deposit = depositType.newAddress(data.getString("deposit"));
                // Rounding up makes sure the deposit buys at least the withdrawal. With 8
                // decimals, "0.123456789" becomes 0.12345679.
                depositAmount = coins(depositType, data, "depositAmount", RoundingMode.UP);
                // The expiration is in milliseconds, which is what Date takes.
                expiration = new Date(data.getLong("expiration"));
            } catch (Exception e) {
                throw new ShapeShiftException("Could not parse object", e);
            }
        }
    }
}
