package com.evrevia.core.coins;

import com.evrevia.core.coins.families.ArkFamily;

/**
 * ARK mainnet: ARK, 8 decimals (arktoshi), BIP44 coin 111, secp256k1 keys, addresses A... (version byte 23), v1
 * transfers with a static fee of 0.1 ARK. Its servers are ARK Core nodes' REST API (v2).
 */
public class ArkMain extends ArkFamily {
    private static ArkMain instance;

    private ArkMain() {
        id = "ark.main";
        name = "Ark";
        symbols = new String[]{"ARK"};
        uriSchemes = new String[]{"ark"};
        bip44Index = 111;
        unitExponent = 8;
        // Version byte 23 gives addresses starting with "A".
        addressHeader = 23;
        dumpedPrivateKeyHeader = 170;
        // Parsed as a decimal amount of coins: 0.1 ARK is 10,000,000 arktoshi at 8 decimals. That
        // is why unitExponent is assigned before this line.
        feeValue = value("0.1");
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/ark.main.png";
    }

    public static synchronized ArkMain get() {
        if (instance == null) {
            instance = new ArkMain();
        }
        return instance;
    }
}
