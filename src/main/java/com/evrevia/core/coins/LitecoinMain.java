/*
 * Describes Litecoin mainnet as one lazily created BitFamily coin: the constructor sets the
 * address, key-export and BIP32 version headers, then the settings the wallet shows and uses, such
 * as key schemes, fees and message signing.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.wallet.KeyScheme;
import com.google.common.collect.ImmutableList;

/**
 * Litecoin mainnet: LTC, 8 decimals, BIP44 coin 2, addresses L… (P2PKH), M… (P2SH) and ltc1… (segwit), fees
 * per byte (10 litoshi/B unless estimated), dust below 5460 litoshis.
 */
public class LitecoinMain extends BitFamily {
    private static LitecoinMain instance;

    private LitecoinMain() {
        id = "litecoin.main";
        addressHeader = 48;
        p2shHeader = 50;
        dumpedPrivateKeyHeader = 176;
        segwitAddressHrp = "ltc";
        bip32HeaderP2PKHpub = 0x0488b21e;
        bip32HeaderP2PKHpriv = 0x0488ade4;
        bip32HeaderP2WPKHpub = 0x04b24746;
        bip32HeaderP2WPKHpriv = 0x04b2430c;

        name = "Litecoin";
        symbols = new String[]{"LTC"};
        uriSchemes = new String[]{"litecoin"};
        bip44Index = 2;
        unitExponent = 8;
        isSegWit = true;
        // Three key schemes are offered, in line with isSegWit being set and the segwit BIP32
        // headers above.
        keySchemes = ImmutableList.of(KeyScheme.DEFAULT, KeyScheme.SEGWIT_COMPAT, KeyScheme.SEGWIT_NATIVE);
        feePolicy = FeePolicy.FEE_PER_BYTE;
        feeUnitAbbreviation = "lit/B";
        feeValue = value(10);
        minFeeValue = value(1);
        hasDynamicFees = true;
        // The dust limit is not set directly but computed by dustThreshold from a 10000-litoshi
        // value.
        minNonDust = dustThreshold(value(10000));
        canSignVerifyMessages = true;
        // The trailing newline belongs to the header string and must be kept as written.
        signedMessageHeader = "Litecoin Signed Message:\n";
        icon = "https://icons.wallet.example/litecoin.main.png";
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized LitecoinMain get() {
        if (instance == null) {
            instance = new LitecoinMain();
        }
        return instance;
    }
}
