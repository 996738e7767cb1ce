// Stands in for the FIO SDK's (fiosdk_kotlin) GetFeeError: a failed /v1/chain/get_fee call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetFeeError extends FIONetworkProviderError {
    public GetFeeError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
