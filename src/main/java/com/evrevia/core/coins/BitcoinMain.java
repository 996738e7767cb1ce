/*
 * Defines the Bitcoin mainnet coin type as a lazily created singleton. The constructor sets the
 * network headers first, then the wallet-facing fields, such as the symbol, key schemes and fee
 * rules, that CoinTypeBase's getters return.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.wallet.KeyScheme;
import com.google.common.collect.ImmutableList;

/**
 * Bitcoin mainnet: BTC, 8 decimals, BIP44 coin 0, addresses 1… (P2PKH), 3… (P2SH) and bc1… (segwit), fees
 * per byte (10 sat/B unless estimated), dust below 546 satoshis.
 */
public class BitcoinMain extends BitFamily {
    private static BitcoinMain instance;

    /**
     * Protected, unlike the private constructors of the other coins here, so a subclass can reuse
     * these settings.
     */
    protected BitcoinMain() {
        id = "bitcoin.main";
        addressHeader = 0;
        p2shHeader = 5;
        dumpedPrivateKeyHeader = 128;
        segwitAddressHrp = "bc";
        bip32HeaderP2PKHpub = 0x0488b21e;
        bip32HeaderP2PKHpriv = 0x0488ade4;
        bip32HeaderP2WPKHpub = 0x04b24746;
        bip32HeaderP2WPKHpriv = 0x04b2430c;

        name = "Bitcoin";
        symbols = new String[]{"BTC"};
        uriSchemes = new String[]{"bitcoin"};
        bip44Index = 0;
        unitExponent = 8;
        isSegWit = true;
        // getDerivationPath gives each scheme its own account path, m/bip43Index'/0'/account'.
        keySchemes = ImmutableList.of(KeyScheme.DEFAULT, KeyScheme.SEGWIT_COMPAT, KeyScheme.SEGWIT_NATIVE);
        feePolicy = FeePolicy.FEE_PER_BYTE;
        feeUnitAbbreviation = "sat/B";
        // getFeeValue returns this 10 sat/B when no fee was estimated or chosen, and minFeeValue
        // makes 1 sat/B the floor.
        feeValue = value(10);
        minFeeValue = value(1);
        hasDynamicFees = true;
        hasSelectableFees = true;
        minNonDust = dustThreshold(value(1000));
        canSignVerifyMessages = true;
        icon = "https://icons.wallet.example/bitcoin.main.png";
    }

    public static synchronized BitcoinMain get() {
        if (instance == null) {
            instance = new BitcoinMain();
        }
        return instance;
    }
}
