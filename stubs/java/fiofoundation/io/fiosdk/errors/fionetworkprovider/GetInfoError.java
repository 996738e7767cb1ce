// Stands in for the FIO SDK's (fiosdk_kotlin) GetInfoError: a failed /v1/chain/get_info call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetInfoError extends FIONetworkProviderError {
    public GetInfoError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
