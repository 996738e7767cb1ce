/*
 * Builds a coin type for one TRC10 asset. Its id, display name, symbol, decimal exponent, URI
 * scheme and icon URL are derived from the asset record and the parent Tron coin. The parent is
 * reported as the type this token aliases.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.TronFamily;

public class TRC10Token extends TronFamily {

    public final TronAsset tronAsset;

    public TRC10Token(CoinType parentType, TronAsset tronAsset) {
        super();
        this.tronAsset = tronAsset;
        this.parentType = parentType;

        // For example, asset id 1002000 on a parent whose id is P gives the id 1002000.P. The
        // asset id is therefore unique only together with the parent.
        this.id = tronAsset.getId() + "." + this.parentType.getId();
        this.name = tronAsset.getName() + " (" + tronAsset.getId() + ")";
        // When CoinID reports the symbol as supported, the token symbol is prefixed with the
        // lowercased parent symbol and a dash so the two stay distinct. For example, symbol ABC on
        // a parent with symbol TRX becomes trx-ABC.
        if (CoinID.isSymbolSupported(tronAsset.getSymbol())) {
            this.symbols = new String[]{getParentType().getSymbol().toLowerCase() + "-" + tronAsset.getSymbol()};
        } else {
            this.symbols = new String[]{tronAsset.getSymbol()};
        }

        this.unitExponent = tronAsset.getPrecision().intValue();
        this.uriSchemes = new String[]{parentType.getUriScheme()};
        this.minNonDust = value(1L);

        icon = "https://icons.wallet.example/" + getParentType().getId() + "/" + "trc10" + "/" +  tronAsset.getId() + ".png";
    }

    @Override
    public CoinType aliasOf() {
        return getParentType();
    }
    @Override
    public boolean isVerified() {
        return true;
    }

    public TronAsset getTronAsset() {
        return this.tronAsset;
    }

    /**
     * Returns the asset id, which is the same string used as the first part of this type's id.
     */
    @Override
    public String getSubTypeAssetId() {
        return tronAsset.getId();
    }

}
