package com.evrevia.core.coins;

import com.evrevia.core.coins.families.CryptonoteFamily;

/**
 * Monero mainnet: XMR, 12 decimals (piconero), BIP44 coin 128; addresses of prefix 18 (4...), integrated addresses
 * (with a payment id) of prefix 19 and subaddresses of prefix 42 (8...). Its servers scan for the account with its
 * view key.
 */
public class MoneroMain extends CryptonoteFamily {
    private static MoneroMain instance;

    private MoneroMain() {
        id = "monero.main";
        name = "Monero";
        symbols = new String[]{"XMR"};
        uriSchemes = new String[]{"monero"};
        bip44Index = 128;
        unitExponent = 12;
        // Mainnet prefixes are 18 (standard), 19 (integrated) and 42 (subaddress); stagenet uses a
        // different set.
        addressHeader = 18;
        integratedAddressHeader = 19;
        subaddressHeader = 42;
        // value("0.0001") counts whole XMR, so this is 100000000 piconero.
        feeValue = value("0.0001");
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/monero.main.png";
    }

    /**
     * Lazily builds the single instance; synchronized against a racing first call.
     */
    public static synchronized MoneroMain get() {
        if (instance == null) {
            instance = new MoneroMain();
        }
        return instance;
    }
}
