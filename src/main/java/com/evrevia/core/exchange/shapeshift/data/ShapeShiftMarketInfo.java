package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.util.ExchangeRateBase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * Reply of "marketinfo/{pair}": {pair:"btc_eth", rate, limit, minimum, rateId?, offerId?, expire?}, where one
 * deposit coin (btc) is worth rate withdrawal coins (eth), and limit and minimum bound the deposit.
 * The fields are null in an error reply.
 */
public final class ShapeShiftMarketInfo extends ShapeShiftBase {
    /** From the deposit type (value1) to the withdrawal type (value2), at the full precision of the reply. */
    public final ExchangeRateBase rate;
    /** The largest deposit, rounded down to a unit of the deposit type. */
    public final Value limit;
    /** The smallest deposit, rounded up to a unit of the deposit type. */
    public final Value minimum;
    public final String rateId;
    public final String offerId;
    /** When the offer ends (unix seconds), or null. */
    public final Long expire;

    public ShapeShiftMarketInfo(JSONObject data) throws ShapeShiftException {
        super(data);
        if (isError) {
            rate = null;
            limit = null;
            minimum = null;
            rateId = null;
            offerId = null;
            expire = null;
        } else {
            try {
                // A pair without "_" throws here, and the reply is rejected.
                String[] pair = data.getString("pair").split("_");
                CoinType from = CoinID.typeFromSymbol(pair[0]);
                CoinType to = CoinID.typeFromSymbol(pair[1]);
                // 10^s deposit coins are worth rate * 10^s withdrawal coins, both whole units
                BigDecimal perCoin = data.getBigDecimal("rate");
                // A negative scale, as in 1E+2, counts as 0. Example: a rate of 0.0345 (s = 4)
                // with unit exponents 8 and 18 gives 10^12 units from and 345·10^18 units to, that
                // is 10000 coins for 345. toBigIntegerExact cannot fail, since s is at least the
                // scale.
                int s = Math.max(perCoin.scale(), 0);
                rate = new ExchangeRateBase(from.value(BigInteger.TEN.pow(from.getUnitExponent() + s)),
                        to.value(perCoin.movePointRight(to.getUnitExponent() + s).toBigIntegerExact()));
                // Rounding the limit down and the minimum up keeps both bounds inside the range
                // the exchange gave.
                limit = coins(from, data, "limit", RoundingMode.DOWN);
                minimum = coins(from, data, "minimum", RoundingMode.UP);
                rateId = data.optString("rateId", null);
                offerId = data.optString("offerId", null);
                // A reply without expire leaves it null.
                expire = data.has("expire") ? data.getLong("expire") : null;
            } catch (Exception e) {
                throw new ShapeShiftException("Could not parse object", e);
            }
        }
    }

    /** Whether this is the rate of deposits of from for withdrawals of to. */
    public boolean isPair(CoinType from, CoinType to) {
        // An error reply never matches, since its rate is null.
        return rate != null && rate.value1.type.equals(from) && rate.value2.type.equals(to);
    }
}
