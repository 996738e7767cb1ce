// Stands in for the FIO SDK's (fiosdk_kotlin) FIONetworkProvider: the FIO chain API, JSON POSTs to
// <baseUrl>chain/<call> (baseUrl ending in /v1/), each call failing with its own error.
package fiofoundation.io.fiosdk.implementations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fiofoundation.io.fiosdk.errors.fionetworkprovider.FIONetworkProviderError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetFIOBalanceError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetFIONamesError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetFeeError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetInfoError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetPendingFIORequestsError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetPublicAddressError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetSentFIORequestsError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.PushTransactionError;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIOBalanceRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIONamesRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFeeRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetPendingFIORequestsRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetPublicAddressRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetSentFIORequestsRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.PushTransactionRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFIOBalanceResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFIONamesResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFeeResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetInfoResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetPendingFIORequestsResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetPublicAddressResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetSentFIORequestsResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.PushTransactionResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FIONetworkProvider {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String mBaseUrl;
    private final OkHttpClient mClient = new OkHttpClient();

    public FIONetworkProvider(String baseUrl) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public GetPublicAddressResponse getPublicAddress(GetPublicAddressRequest request) throws GetPublicAddressError {
        return post("chain/get_pub_address", request, GetPublicAddressResponse.class, GetPublicAddressError::new);
    }

    public GetFIONamesResponse getFIONames(GetFIONamesRequest request) throws GetFIONamesError {
        return post("chain/get_fio_names", request, GetFIONamesResponse.class, GetFIONamesError::new);
    }

    public GetFIOBalanceResponse getFIOBalance(GetFIOBalanceRequest request) throws GetFIOBalanceError {
        return post("chain/get_fio_balance", request, GetFIOBalanceResponse.class, GetFIOBalanceError::new);
    }

    public GetFeeResponse getFee(GetFeeRequest request) throws GetFeeError {
        return post("chain/get_fee", request, GetFeeResponse.class, GetFeeError::new);
    }

    public GetPendingFIORequestsResponse getPendingFIORequests(GetPendingFIORequestsRequest request)
            throws GetPendingFIORequestsError {
        return post("chain/get_pending_fio_requests", request, GetPendingFIORequestsResponse.class,
                GetPendingFIORequestsError::new);
    }

    public GetSentFIORequestsResponse getSentFIORequests(GetSentFIORequestsRequest request)
            throws GetSentFIORequestsError {
        return post("chain/get_sent_fio_requests", request, GetSentFIORequestsResponse.class,
                GetSentFIORequestsError::new);
    }

    public GetInfoResponse getInfo() throws GetInfoError {
        return post("chain/get_info", Collections.emptyMap(), GetInfoResponse.class, GetInfoError::new);
    }

    public PushTransactionResponse pushTransaction(PushTransactionRequest request) throws PushTransactionError {
        return post("chain/push_transaction", request, PushTransactionResponse.class, PushTransactionError::new);
    }

    /** A block (its block_num and ref_block_prefix name it in a transaction). */
    public JsonNode getBlock(BigInteger blockNumber) throws FIONetworkProviderError {
        // Takes a bare block number, returns the raw JSON, and fails with the base
        // FIONetworkProviderError. The SDK's getBlock takes a request object, returns a typed
        // response and throws its own block error.
        return post("chain/get_block", Collections.singletonMap("block_num_or_id", blockNumber), JsonNode.class,
                error -> error);
    }

    /** The binary ABI of a contract account. */
    public byte[] getRawAbi(String account) throws FIONetworkProviderError {
        // Returns the decoded ABI bytes and fails with the base FIONetworkProviderError. The SDK's
        // getRawAbi takes a request object and returns a typed response.
        JsonNode answer = post("chain/get_raw_abi", Collections.singletonMap("account_name", account),
                JsonNode.class, error -> error);
        return Base64.getDecoder().decode(answer.path("abi").asText());
    }

    private <T, E extends FIONetworkProviderError> T post(String call, Object body, Class<T> type,
                                                          Function<FIONetworkProviderError, E> error) throws E {
        try {
            Request request = new Request.Builder().url(mBaseUrl + call)
                    .post(RequestBody.create(JSON, MAPPER.writeValueAsString(body))).build();
            try (Response response = mClient.newCall(request).execute()) {
                String text = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    return MAPPER.readValue(text, type);
                }
                FIONetworkProviderError.ResponseError responseError;
                try {
                    responseError = MAPPER.readValue(text, FIONetworkProviderError.ResponseError.class);
                } catch (JsonProcessingException notJson) {
                    responseError = new FIONetworkProviderError.ResponseError(response.message() + " " + text, 0);
                }
                responseError.setCode(response.code());
                throw error.apply(new FIONetworkProviderError(responseError, null));
            }
        } catch (IOException e) {
            throw error.apply(new FIONetworkProviderError(new FIONetworkProviderError.ResponseError(
                    call + ": " + e.getMessage(), 0), e));
        }
    }
}
