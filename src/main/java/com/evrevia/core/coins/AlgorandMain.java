package com.evrevia.core.coins;

import com.evrevia.core.coins.families.AlgorandFamily;
import com.evrevia.core.crypto.Curve;

/**
 * Algorand mainnet: ALGO, 6 decimals (microAlgos), BIP44 coin 283, ed25519 keys, addresses the base32 of the public
 * key and its checksum, at least 0.001 ALGO fee a transaction and 0.1 ALGO kept as the minimum balance.
 */
public class AlgorandMain extends AlgorandFamily {
    private static AlgorandMain instance;

    private AlgorandMain() {
        id = "algorand.main";
        name = "Algorand";
        symbols = new String[]{"ALGO"};
        uriSchemes = new String[]{"algorand"};
        bip44Index = 283;
        unitExponent = 6;
        curve = Curve.ED25519;
        // 1000 microAlgos is 0.001 ALGO at 6 decimals.
        feeValue = value(1000L);
        minNonDust = value(1L);
        // 100,000 microAlgos is 0.1 ALGO. getReserveValue returns it as the part of the balance
        // that must stay in the account.
        reserveValue = value(100_000L);
        icon = "https://icons.wallet.example/algorand.main.png";
    }

    public static synchronized AlgorandMain get() {
        if (instance == null) {
            instance = new AlgorandMain();
        }
        return instance;
    }
}
