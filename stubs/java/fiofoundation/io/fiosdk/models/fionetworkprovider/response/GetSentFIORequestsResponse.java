// Stands in for the FIO SDK's (fiosdk_kotlin) GetSentFIORequestsResponse: the answer of
// /v1/chain/get_sent_fio_requests, the funds requests a public key sent (its account the payee), with their status;
// the same shape as the pending ones.
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

public class GetSentFIORequestsResponse extends GetPendingFIORequestsResponse {
}
