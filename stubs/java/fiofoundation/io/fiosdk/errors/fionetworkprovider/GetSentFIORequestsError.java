// Stands in for the FIO SDK's (fiosdk_kotlin) GetSentFIORequestsError: a failed /v1/chain/get_sent_fio_requests call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetSentFIORequestsError extends FIONetworkProviderError {
    public GetSentFIORequestsError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
