// Stands in for the FIO SDK's (fiosdk_kotlin) GetPublicAddressError: a failed /v1/chain/get_pub_address call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetPublicAddressError extends FIONetworkProviderError {
    public GetPublicAddressError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
