package com.evrevia.core.coins;

import com.evrevia.core.coins.families.FioFamily;

/**
 * FIO Protocol mainnet: FIO, 9 decimals (SUFs), BIP44 coin 235, public keys FIO…, WIF private keys (header 128),
 * fees set by the chain per action (at most 2 FIO when the chain cannot be asked).
 */
public class FioMain extends FioFamily {
    private static FioMain instance;

    private FioMain() {
        id = "fio.main";
        // Header byte of dumped WIF private keys.
        dumpedPrivateKeyHeader = 128;

        name = "FIO";
        symbols = new String[]{"FIO"};
        uriSchemes = new String[]{"fio"};
        bip44Index = 235;
        unitExponent = 9;
        addressPrefix = "FIO";
        // value("2") counts whole FIO, so this is 2000000000 SUFs. It is the fee used when the
        // chain cannot be asked.
        feeValue = value("2");
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/fio.main.png";
    }

    /**
     * Lazily builds the single instance; synchronized against a racing first call.
     */
    public static synchronized FioMain get() {
        if (instance == null) {
            instance = new FioMain();
        }
        return instance;
    }
}
