// Stands in for the FIO SDK's (fiosdk_kotlin) GetPendingFIORequestsError: a failed
// /v1/chain/get_pending_fio_requests call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetPendingFIORequestsError extends FIONetworkProviderError {
    public GetPendingFIORequestsError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
