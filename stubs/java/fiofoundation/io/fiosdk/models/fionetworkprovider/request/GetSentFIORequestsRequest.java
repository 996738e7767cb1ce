// Stands in for the FIO SDK's (fiosdk_kotlin) GetSentFIORequestsRequest: the JSON body of a
// /v1/chain/get_sent_fio_requests call, the same fields as a get_pending_fio_requests call.
package fiofoundation.io.fiosdk.models.fionetworkprovider.request;

public class GetSentFIORequestsRequest extends GetPendingFIORequestsRequest {
    public GetSentFIORequestsRequest(String fioPublicKey, Integer limit, Integer offset) {
        super(fioPublicKey, limit, offset);
    }
}
