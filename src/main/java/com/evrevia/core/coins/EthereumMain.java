/*
 * Builds the single Ethereum mainnet coin description: the private constructor fills the fields
 * inherited from EthFamily, and get() creates it on the first call and returns that same object
 * afterwards.
 */
package com.evrevia.core.coins;

import com.evrevia.core.coins.families.EthFamily;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.specs.ServiceSpec.ServiceType;

import java.util.EnumSet;

/**
 * Ethereum mainnet: ETH, 18 decimals, BIP44 coin 60, EIP-155 chain id 1, fees as a gas price in gwei (20 by
 * default), DApps, WalletConnect and collectibles.
 */
public class EthereumMain extends EthFamily {
    private static EthereumMain instance;

    private EthereumMain() {
        id = "ethereum.main";
        name = "Ethereum";
        symbols = new String[]{"ETH"};
        uriSchemes = new String[]{"ethereum"};
        bip44Index = 60;
        unitExponent = 18;
        chainId = 1L;
        curve = Curve.SECP256K1;
        feePolicy = FeePolicy.FEE_GAS_PRICE;
        feeValue = feeValue(20);
        hasSelectableFees = true;
        services = EnumSet.of(ServiceType.DAPP, ServiceType.WALLET_CONNECT, ServiceType.COLLECTIBLES);
        // With a minimum of one unit, Value.isDust flags only zero and negative amounts.
        minNonDust = value(1L);
        icon = "https://icons.wallet.example/ethereum.main.png";
    }

    /**
     * Synchronized so that two threads calling it for the first time cannot each build an
     * instance.
     */
    public static synchronized EthereumMain get() {
        if (instance == null) {
            instance = new EthereumMain();
        }
        return instance;
    }
}
