package com.evrevia.core.coins;

import com.evrevia.core.coins.families.TronFamily;

/**
 * Tron mainnet: TRX, 6 decimals (1 TRX = 10^6 sun), BIP44 coin 195; addresses are base58check of 0x41 followed by
 * the 20-byte account id. Exchanger names it as the coin of exchange airdrops.
 */
public class TronMain extends TronFamily {
    private static TronMain instance;

    private TronMain() {
        id = "tron.main";
        name = "Tron";
        symbols = new String[]{"TRX"};
        uriSchemes = new String[]{"tron"};
        bip44Index = 195;
        // With 6 decimals, 1 TRX is 1000000 sun.
        unitExponent = 6;
        // One sun is not dust, so any amount above zero can be sent.
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/tron.main.png";
    }

    /**
     * Lazily builds the single instance; synchronized against a racing first call.
     */
    public static synchronized TronMain get() {
        if (instance == null) {
            instance = new TronMain();
        }
        return instance;
    }
}
