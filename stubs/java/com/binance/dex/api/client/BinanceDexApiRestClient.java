// Stands in for the Binance DEX Java SDK's REST client (the fork whose broadcast takes the request body): the
// calls of the Binance Chain API under <baseUrl>/api/v1/ the wallet makes, JSON read with Jackson. A failed call
// throws the unchecked BinanceDexApiException, as the SDK does.
package com.binance.dex.api.client;

import com.binance.dex.api.client.domain.Account;
import com.binance.dex.api.client.domain.Infos;
import com.binance.dex.api.client.domain.Token;
import com.binance.dex.api.client.domain.TransactionMetadata;
import com.binance.dex.api.client.domain.TransactionPage;
import com.binance.dex.api.client.domain.request.TransactionsRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's BinanceDexApiRestClient is an interface with a separate implementation; this stub is a
 * concrete class that can only be built through the factory.
 */
public class BinanceDexApiRestClient {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final HttpUrl mApi;

    BinanceDexApiRestClient(String baseUrl) {
        mApi = HttpUrl.get(baseUrl.replaceAll("/+$", "") + "/api/v1/");
    }

    public Infos getNodeInfo() {
        return call(new Request.Builder().url(mApi.resolve("node-info")), Infos.class);
    }

    public Account getAccount(String address) {
        return call(new Request.Builder().url(mApi.newBuilder().addPathSegments("account").addPathSegment(address)
                .build()), Account.class);
    }

    /**
     * Only address and startTime reach the query here, whereas the SDK's client also sends the
     * request's other filters, such as limit, offset, end time, side, asset and type.
     */
    public TransactionPage getTransactions(TransactionsRequest request) {
        HttpUrl.Builder url = mApi.newBuilder().addPathSegment("transactions")
                .addQueryParameter("address", request.getAddress());
        if (request.getStartTime() != null) {
            url.addQueryParameter("startTime", request.getStartTime().toString());
        }
        return call(new Request.Builder().url(url.build()), TransactionPage.class);
    }

    public List<Token> getTokens(Integer limit) {
        HttpUrl url = mApi.newBuilder().addPathSegment("tokens").addQueryParameter("limit", String.valueOf(limit)).build();
        return call(new Request.Builder().url(url), MAPPER.getTypeFactory().constructCollectionType(List.class, Token.class));
    }

    /** Broadcasts a signed transaction (the hex body); sync waits for the node's check of it. */
    public List<TransactionMetadata> broadcast(RequestBody body, boolean sync) {
        HttpUrl url = mApi.newBuilder().addPathSegment("broadcast").addQueryParameter("sync", String.valueOf(sync)).build();
        return call(new Request.Builder().url(url).post(body),
                MAPPER.getTypeFactory().constructCollectionType(List.class, TransactionMetadata.class));
    }

    private <T> T call(Request.Builder request, Class<T> type) {
        return call(request, MAPPER.getTypeFactory().constructType(type));
    }

    private <T> T call(Request.Builder request, JavaType type) {
        try (Response response = HTTP.newCall(request.build()).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new BinanceDexApiException("HTTP " + response.code() + ": " + body, null);
            }
            return MAPPER.readValue(body, type);
        } catch (IOException e) {
            throw new BinanceDexApiException(e.getMessage(), e);
        }
    }
}
