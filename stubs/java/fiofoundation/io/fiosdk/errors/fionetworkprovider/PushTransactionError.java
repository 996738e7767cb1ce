// Stands in for the FIO SDK's (fiosdk_kotlin) PushTransactionError: a failed /v1/chain/push_transaction call.
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

public class PushTransactionError extends FIONetworkProviderError {
    public PushTransactionError(FIONetworkProviderError error) {
        super(error.getResponseError(), error.getCause());
    }
}
