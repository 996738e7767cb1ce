/*
 * Holds one process-wide FIO SDK in a static field, created by the first FioSdkSingleton
 * construction and reused afterwards. The static accessors and key setters all go through
 * getInstance, which throws until that first construction has happened. Later constructions leave
 * the shared SDK untouched, so their key and URL arguments have no effect.
 */
package com.evrevia.core.wallet.families.fio;

import com.evrevia.core.wallet.WalletAccount;

import fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider;
import fiofoundation.io.fiosdk.FIOSDK;
import fiofoundation.io.fiosdk.errors.FIOError;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;

public class FioSdkSingleton {
    private static FIOSDK fiosdk = null;
    /**
     * Set only on the instance whose construction created the SDK; other instances leave these
     * fields null.
     */
    private ISerializationProvider serializationProvider;
    private SoftKeySignatureProvider signatureProvider;

    public static synchronized FIOSDK getInstance() throws WalletAccount.WalletAccountException {
        if (fiosdk == null)
            throw new WalletAccount.WalletAccountException("FioSDK is not initialized - init is done on fio network connection.");

        return fiosdk;
    }

    /**
     * Returns a new wrapper on each call, but only the first call creates the shared SDK.
     */
    public static FioSdkSingleton createFioSDKSingletonForFioWallet(String fioPublicKey, String apiUrl) throws WalletAccount.WalletAccountException {
        return new FioSdkSingleton(fioPublicKey, apiUrl);
    }

    public FioSdkSingleton(String fioPublicKey, String apiUrl) {
        if (fiosdk == null) {
            serializationProvider = new AbiFIOSerializationProvider();

            signatureProvider = new SoftKeySignatureProvider();

            fiosdk = new FIOSDK("", fioPublicKey, "",
                    serializationProvider, signatureProvider, apiUrl);
        }
    }

    public static void setFioSdkPublicKey(String address) throws WalletAccount.WalletAccountException {
        FioSdkSingleton.getInstance().setPublicKey(address);
    }

    public static void setFioSdkPrivateKey(String privKey) throws WalletAccount.WalletAccountException {
        try {
            FioSdkSingleton.getInstance().setPrivateKey(privKey);
        } catch (FIOError e) {
            throw new WalletAccount.WalletAccountException("error importing private key in sdk");
        }
    }

    /**
     * Replaces the SDK's private key with an empty string; the shared SDK itself stays in place.
     */
    public static void removeFioSdkPrivateKey() throws WalletAccount.WalletAccountException {
        try {
            FioSdkSingleton.getInstance().setPrivateKey("");
        } catch (FIOError e) {
            throw new WalletAccount.WalletAccountException("error removing private key from sdk");
        }
    }
}
