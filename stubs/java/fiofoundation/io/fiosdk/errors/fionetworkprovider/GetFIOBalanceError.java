// Stands in for the FIO SDK's (fiosdk_kotlin) GetFIOBalanceError: a failed /v1/chain/get_fio_balance call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetFIOBalanceError extends FIONetworkProviderError {
    public GetFIOBalanceError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
