/*
 * Defines the DigiByte mainnet coin type as a lazily created singleton. It reuses Bitcoin's BIP32
 * extended-key headers and key schemes but has its own address headers, segwit prefix, fees and
 * signed-message header.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.wallet.KeyScheme;
import com.google.common.collect.ImmutableList;

/**
 * DigiByte mainnet: DGB, 8 decimals, BIP44 coin 20, addresses D… (P2PKH), S… (P2SH) and dgb1… (segwit), fees
 * per byte (100 sat/B, DigiByte's relay minimum), dust below 54600 satoshis, "DigiByte Signed Message" (Digi-ID).
 */
public class DigibyteMain extends BitFamily {
    private static DigibyteMain instance;

    private DigibyteMain() {
        id = "digibyte.main";
        addressHeader = 30;
        p2shHeader = 63;
        dumpedPrivateKeyHeader = 128;
        segwitAddressHrp = "dgb";
        bip32HeaderP2PKHpub = 0x0488b21e;
        bip32HeaderP2PKHpriv = 0x0488ade4;
        bip32HeaderP2WPKHpub = 0x04b24746;
        bip32HeaderP2WPKHpriv = 0x04b2430c;

        name = "DigiByte";
        symbols = new String[]{"DGB"};
        uriSchemes = new String[]{"digibyte"};
        bip44Index = 20;
        unitExponent = 8;
        isSegWit = true;
        // With bip44Index 20, each scheme derives its accounts at m/bip43Index'/20'/account'.
        keySchemes = ImmutableList.of(KeyScheme.DEFAULT, KeyScheme.SEGWIT_COMPAT, KeyScheme.SEGWIT_NATIVE);
        feePolicy = FeePolicy.FEE_PER_BYTE;
        feeUnitAbbreviation = "sat/B";
        // The default and minimum fee are both 100 units per byte, so the default fee is also the
        // lowest that getMinFeeValue reports.
        feeValue = value(100);
        minFeeValue = value(100);
        hasDynamicFees = true;
        minNonDust = dustThreshold(value(100000));
        canSignVerifyMessages = true;
        // Replaces the Bitcoin header that CoinTypeBase starts with, so messages signed and
        // verified for this coin use DigiByte's prefix.
        signedMessageHeader = "DigiByte Signed Message:\n";
        icon = "https://icons.wallet.example/digibyte.main.png";
    }

    /**
     * synchronized, so concurrent first calls share one instance; CoreConfig and CoinID both hold
     * the object this returns.
     */
    public static synchronized DigibyteMain get() {
        if (instance == null) {
            instance = new DigibyteMain();
        }
        return instance;
    }
}
