package com.evrevia.core.coins;

import com.evrevia.core.coins.families.NemFamily;
import com.evrevia.core.crypto.Curve;

/**
 * NEM (NIS1) mainnet: XEM, 6 decimals, BIP44 coin 43, Ed25519 keys with Keccak-512 (NEM's variant), addresses
 * N… (network byte 0x68), mosaics as sub types, fees fixed by the transfer (at least 0.05 XEM).
 */
public class NemMain extends NemFamily {
    private static NemMain instance;

    private NemMain() {
        id = "nem.main";
        name = "NEM";
        symbols = new String[]{"XEM"};
        uriSchemes = new String[]{"nem"};
        bip44Index = 43;
        unitExponent = 6;
        // NEM's Ed25519 variant hashes with Keccak-512, so standard Ed25519 would derive different
        // keys and addresses.
        curve = Curve.ED25519_KECCAK;
        // Mosaics are held as sub types of this coin.
        hasSubTypes = true;
        // value("0.05") counts whole XEM, so this is 50000 units.
        feeValue = value("0.05");
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/nem.main.png";
    }

    public static synchronized NemMain get() {
        if (instance == null) {
            instance = new NemMain();
        }
        return instance;
    }
}
