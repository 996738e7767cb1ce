package com.evrevia.core.coins;

import com.evrevia.core.coins.families.BitCashFamily;

/**
 * Bitcoin Cash mainnet: BCH, 8 decimals, BIP44 coin 145, cash addresses "bitcoincash:q…" (P2PKH) and
 * "bitcoincash:p…" (P2SH) (legacy 1… and 3… are read too), no segwit, signatures with SIGHASH_FORKID, fees per
 * byte (1 sat/B), dust below 546 satoshis.
 */
public class BitcoinCashMain extends BitCashFamily {
    private static BitcoinCashMain instance;

    private BitcoinCashMain() {
        id = "bitcoincash.main";
        addressHeader = 0;
        p2shHeader = 5;
        dumpedPrivateKeyHeader = 128;
        // The same BIP32 headers as BitcoinMain. No segwit headers are set, matching the absence
        // of segwit here.
        bip32HeaderP2PKHpub = 0x0488b21e;
        bip32HeaderP2PKHpriv = 0x0488ade4;
        // The prefix written before the colon of cash addresses, as in "bitcoincash:q…".
        addressPrefix = "bitcoincash";

        name = "Bitcoin Cash";
        symbols = new String[]{"BCH"};
        uriSchemes = new String[]{"bitcoincash"};
        bip44Index = 145;
        unitExponent = 8;
        feePolicy = FeePolicy.FEE_PER_BYTE;
        feeUnitAbbreviation = "sat/B";
        // The default rate and the minimum are both 1 sat/B, so a chosen fee cannot go below the
        // default.
        feeValue = value(1);
        minFeeValue = value(1);
        hasDynamicFees = true;
        minNonDust = dustThreshold(value(1000));
        canSignVerifyMessages = true;
        icon = "https://icons.wallet.example/bitcoincash.main.png";
    }

    public static synchronized BitcoinCashMain get() {
        if (instance == null) {
            instance = new BitcoinCashMain();
        }
        return instance;
    }
}
