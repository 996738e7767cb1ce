// Stands in for the FIO SDK's (fiosdk_kotlin) ABIProvider: a contract's ABI (JSON), read from the chain.
package fiofoundation.io.fiosdk.implementations;

import fiofoundation.io.fiosdk.errors.fionetworkprovider.FIONetworkProviderError;
import fiofoundation.io.fiosdk.interfaces.ISerializationProvider;

public class ABIProvider {
    private final FIONetworkProvider mNetworkProvider;
    private final ISerializationProvider mSerializationProvider;

    public ABIProvider(FIONetworkProvider networkProvider, ISerializationProvider serializationProvider) {
        mNetworkProvider = networkProvider;
        mSerializationProvider = serializationProvider;
    }

    public String getAbi(String account) throws FIONetworkProviderError {
        return mSerializationProvider.deserializeAbi(mNetworkProvider.getRawAbi(account));
    }
}
