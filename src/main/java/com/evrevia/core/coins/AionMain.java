/*
 * Defines the Aion mainnet coin type as a lazily created singleton whose constructor fills the
 * fields it inherits from CoinTypeBase.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.AionFamily;
import com.evrevia.core.crypto.Curve;

/**
 * Aion mainnet: AION, 18 decimals, BIP44 coin 425, ed25519 keys, fees as an energy price (10 x 10^9 by default).
 */
public class AionMain extends AionFamily {
    private static AionMain instance;

    private AionMain() {
        id = "aion.main";
        name = "Aion";
        symbols = new String[]{"AION"};
        uriSchemes = new String[]{"aion"};
        bip44Index = 425;
        unitExponent = 18;
        curve = Curve.ED25519;
        feePolicy = FeePolicy.FEE_GAS_PRICE;
        // feeValue multiplies 10 by feeMultiplier, which this constructor leaves at its inherited
        // value.
        feeValue = feeValue(10);
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/aion.main.png";
    }

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AionMain get() {
        if (instance == null) {
            instance = new AionMain();
        }
        return instance;
    }
}
