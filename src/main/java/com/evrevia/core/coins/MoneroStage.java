/*
 * Builds the one Monero stagenet coin description; it shares mainnet's symbol, URI scheme,
 * decimals, fee, dust minimum and icon, and differs only in id, name, BIP44 index and the three
 * address prefixes.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.CryptonoteFamily;

/** Monero stagenet: as mainnet, with address prefixes 24 (5...), integrated 25 and subaddress 36, BIP44 coin 1. */
public class MoneroStage extends CryptonoteFamily {
    private static MoneroStage instance;

    private MoneroStage() {
        id = "monero.stage";
        name = "Monero Stagenet";
        symbols = new String[]{"XMR"};
        // This is the same scheme as mainnet, so a monero URI alone does not tell the two networks
        // apart.
        uriSchemes = new String[]{"monero"};
        bip44Index = 1;
        unitExponent = 12;
        addressHeader = 24;
        integratedAddressHeader = 25;
        subaddressHeader = 36;
        feeValue = value("0.0001");
        minNonDust = value(1L);
        // Reuses the mainnet icon.
        icon = "https://icons.wallet.example/monero.main.png";
    }

    public static synchronized MoneroStage get() {
        if (instance == null) {
            instance = new MoneroStage();
        }
        return instance;
    }
}
