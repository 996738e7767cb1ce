// Stands in for the FIO SDK's (fiosdk_kotlin) GetFIONamesError: a failed /v1/chain/get_fio_names call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class GetFIONamesError extends FIONetworkProviderError {
    public GetFIONamesError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
