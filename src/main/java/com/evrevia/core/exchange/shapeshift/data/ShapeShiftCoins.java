/*
 * Turns a getcoins reply into the list of coin types the exchange marks available and whose
 * symbols the wallet supports. An error reply skips parsing and leaves the list null, and any
 * malformed entry fails the whole reply.
 */
package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reply of "getcoins": {"BTC":{"symbol":"BTC","status":"available"},…}.
 */
public final class ShapeShiftCoins extends ShapeShiftBase {
    /** The coins the exchange trades now that the wallet knows (by symbol); null in an error reply. */
    public final List<CoinType> availableCoinTypes;

    public ShapeShiftCoins(JSONObject data) throws ShapeShiftException {
        super(data);
        if (isError) {
            availableCoinTypes = null;
        } else {
            try {
                List<CoinType> types = new ArrayList<>();
                // The entry's key is not used; the symbol is read from the inner object instead.
                for (String key : data.keySet()) {
                    // An entry that is not an object or lacks a symbol throws here, and the catch
                    // below rejects the whole reply as a ShapeShiftException.
                    JSONObject coin = data.getJSONObject(key);
                    String symbol = coin.getString("symbol");
                    // Coins with any other status, or with symbols unknown to CoinID, are left out
                    // rather than failing the reply.
                    if ("available".equals(coin.optString("status")) && CoinID.isSymbolSupported(symbol)) {
                        types.add(CoinID.typeFromSymbol(symbol));
                    }
                }
                availableCoinTypes = types;
            } catch (Exception e) {
                throw new ShapeShiftException("Could not parse object", e);
            }
        }
    }
}
