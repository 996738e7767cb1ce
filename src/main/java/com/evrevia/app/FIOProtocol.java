/*
 * Resolves a FIO address name to the public address registered for a given chain and token code.
 * It sends the request through one lazily created FIONetworkProvider instance.
 */
package com.evrevia.app;

import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetPublicAddressError;
import fiofoundation.io.fiosdk.implementations.FIONetworkProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetPublicAddressRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetPublicAddressResponse;

class FIOProtocol {
    private static FIOProtocol mInstance;
    private final FIONetworkProvider mFIONetworkProvider;

    public static FIOProtocol getInstance() {
        if (mInstance == null) {
            mInstance = new FIOProtocol();
        }
        return mInstance;
    }

    public FIOProtocol() {
        // The provider endpoint comes from a system property, with a built-in default when it is
        // unset.
        mFIONetworkProvider = new FIONetworkProvider(System.getProperty("evrevia.fio.provider.url", "https://fio.provider.example/v1/"));
    }

    /**
     * Provider failures propagate to the caller as GetPublicAddressError.
     */
    public String getPublicAddress(String fioAddrName, String chainCode, String tokenCode) throws GetPublicAddressError {
        GetPublicAddressResponse response = mFIONetworkProvider.getPublicAddress(new GetPublicAddressRequest(fioAddrName, chainCode, tokenCode));
        return response.getPublicAddress();
    }
}
