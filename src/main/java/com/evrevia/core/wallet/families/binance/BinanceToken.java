/*
 * Describes one DEX asset as a coin type under a parent chain type, deriving its id, symbols,
 * address prefix and URI schemes from the parent and the asset data.
 */
package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.domain.Token;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.BinanceFamily;

public class BinanceToken extends BinanceFamily {

    public String assetSymbol;
    public BinanceToken(CoinType mCoinType, Token token) {
        this.assetSymbol = token.getSymbol();
        this.parentType = mCoinType;
        this.addressPrefix = parentType.getAddressPrefix();
        // For example, asset XYZ-1A2 under a parent whose id is p gets the id xyz-1a2.p, so the
        // same symbol under different parents yields different ids.
        this.id = assetSymbol.toLowerCase() + "." + parentType.getId();
        this.name = token.getName();
        // A symbol CoinID already supports gets the parent's lowercase symbol and a hyphen in
        // front, so the token does not reuse that symbol.
        if (CoinID.isSymbolSupported(assetSymbol)){
            this.symbols = new String[]{getParentType().getSymbol().toLowerCase() + "-" + assetSymbol};
        } else {
            this.symbols = new String[]{assetSymbol};
        }
        this.unitExponent = 8;
        this.uriSchemes = new String[]{parentType.getUriScheme()};
        this.minNonDust = this.value(1L);
        this.icon = "https://icons.wallet.example/" + getParentType().getId() + "/token/" + token.getSymbol() + ".png";
    }

    @Override
    public CoinType aliasOf() {
        return getParentType();
    }

    public String getAssetSymbol() {
        return assetSymbol;
    }

    @Override
    public String getSubTypeAssetId() {
        return assetSymbol.toLowerCase();
    }
}
