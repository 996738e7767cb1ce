/*
 * Gives a Binance DEX integration what it needs from a wallet: the two configured URLs, the
 * receive address, the hex public key and hex signatures over raw transactions. Signing failures
 * come back inside the result instead of being thrown.
 */
package com.evrevia.core.specs;

import com.evrevia.app.AppResult;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.families.binance.BinanceAddress;
import com.evrevia.core.wallet.families.binance.BinanceWallet;

import javax.annotation.Nonnull;

import org.bouncycastle.util.encoders.Hex;

public class BinanceDexSpec implements ServiceSpec {
    // input fields
    private final String mDexUrl;
    private final String mAuthorizedUrl;

    public BinanceDexSpec(String dexUrl, String authorizedUrl) {
        mDexUrl = dexUrl;
        mAuthorizedUrl = authorizedUrl;
    }

    @Override
    @Nonnull
    public ServiceSpec.ServiceType getServiceType() {
        return ServiceType.BINANCE_DEX;
    }

    public String getDexUrl() {
        return mDexUrl;
    }

    public String getAuthorizedUrl() {
        return mAuthorizedUrl;
    }

    public BinanceAddress getAddress(BinanceWallet account) {
        return account.getReceiveAddress();
    }

    public String getPublicKey(BinanceWallet account) {
        // Hex of the uncompressed public key point, not the compressed form.
        return Hex.toHexString(account.getPublicKeyPointUncompressed());
    }

    public AppResult<String> signTransaction(BinanceWallet account,
                                             String rawTransaction,
                                             DECrypterElement deCrypterElement) {
        try {
            // The signing key comes from the decrypter element; any exception is printed and
            // wrapped in the result rather than rethrown.
            return new AppResult<>(Hex.toHexString(account.signEncodedBytes(rawTransaction,
                    deCrypterElement.getKey())));
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult<>(e);
        }
    }
}
