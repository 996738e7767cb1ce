/*
 * Describes the Omni Layer as a variant of BitcoinMain. Its constructor implicitly runs
 * BitcoinMain's constructor first, so every Bitcoin setting is inherited and only the id, name,
 * BIP44 index, key schemes, sub-type flag and icon are overwritten. get() keeps its own instance,
 * separate from Bitcoin's, and createWalletAccount builds an OmniFamilyWallet on one key chain.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.OmniFamily;
import com.evrevia.core.wallet.HDKeyChainFactory;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.families.bitcoin.BitcoinWallet;
import com.evrevia.core.wallet.families.omni.OmniFamilyWallet;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Bitcoin carrying the Omni Layer properties (OmniPropertyDefaults) as sub-types: Bitcoin's parameters, its own
 * accounts (BIP44 coin 200, one DEFAULT chain) that are OmniFamilyWallets.
 */
public class OmniMain extends BitcoinMain implements OmniFamily {
    private static OmniMain instance;

    private OmniMain() {
        id = "omni.main";
        name = "Omni Layer";
        bip44Index = 200;
        // Limiting the schemes to DEFAULT matches createWalletAccount, which reads only that root
        // key.
        keySchemes = ImmutableList.of(KeyScheme.DEFAULT);
        hasSubTypes = true;
        icon = "https://icons.wallet.example/omni.main.png";
    }

    public static synchronized OmniMain get() {
        if (instance == null) {
            instance = new OmniMain();
        }
        return instance;
    }

    @Override
    public BitcoinWallet createWalletAccount(Map<KeyScheme, DeterministicKey> rootKeys, @Nullable KeyCrypter keyCrypter,
                                             @Nullable KeyParameter key) {
        // Any other entries in rootKeys are ignored, and a map without a DEFAULT entry passes null
        // to makeChain.
        return new OmniFamilyWallet(HDKeyChainFactory.makeChain(this, KeyScheme.DEFAULT,
                rootKeys.get(KeyScheme.DEFAULT), keyCrypter, key), this);
    }
}
