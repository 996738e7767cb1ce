package com.evrevia.core.coins;

import com.evrevia.core.coins.families.BinanceFamily;

/**
 * Binance Chain mainnet: BNB, 8 decimals, BIP44 coin 714, secp256k1 keys, Bech32 addresses "bnb1..." of the key's
 * hash160, a transfer fee of 0.000375 BNB. BEP2 tokens are its sub-types; its servers speak the Binance Chain API.
 */
public class BinanceMain extends BinanceFamily {
    private static BinanceMain instance;

    private BinanceMain() {
        id = "binance.main";
        name = "Binance Chain";
        symbols = new String[]{"BNB"};
        uriSchemes = new String[]{"bnb"};
        // Human-readable part of the Bech32 address, which gives addresses of the form "bnb1...".
        addressPrefix = "bnb";
        bip44Index = 714;
        unitExponent = 8;
        // 37,500 units at 8 decimals is 0.000375 BNB.
        feeValue = value(37500L);
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/binance.main.png";
    }

    public static synchronized BinanceMain get() {
        if (instance == null) {
            instance = new BinanceMain();
        }
        return instance;
    }
}
