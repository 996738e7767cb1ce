/*
 * Joins a path onto the base URL and sends it as a GET with query parameters or as a POST with a
 * JSON body, returning the reply text. Every instance shares one OkHttpClient.
 */
package com.evrevia.core.wallet.families.ark.http;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** JSON calls to an ARK Core REST API under a base URL; each answers the reply's body, whatever its status. */
public class Client {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Static, so all clients reuse its connection pool; connecting may take 15 s and reading 30 s.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final String mBaseUrl;

    public Client(String baseUrl) {
        // A trailing slash is ensured so that paths join cleanly: base api plus path wallets/1
        // gives api/wallets/1.
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public String get(String path) throws IOException {
        return get(path, Collections.emptyMap());
    }

    public String get(String path, Map<String, Object> parameters) throws IOException {
        HttpUrl.Builder url = url(path).newBuilder();
        // Each value is turned into text with String.valueOf, so null becomes the text null; names
        // and values are percent-encoded by the builder.
        parameters.forEach((name, value) -> url.addQueryParameter(name, String.valueOf(value)));
        return execute(new Request.Builder().url(url.build()).get().build());
    }

    public String post(String path, Map<String, Object> body) throws IOException {
        return execute(new Request.Builder().url(url(path))
                .post(RequestBody.create(JSON, new JSONObject(body).toString())).build());
    }

    private HttpUrl url(String path) throws IOException {
        HttpUrl url = HttpUrl.parse(mBaseUrl + path);
        // HttpUrl.parse answers null for malformed input; it is raised as an IOException, like
        // network failures.
        if (url == null) {
            throw new IOException("Not a URL: " + mBaseUrl + path);
        }
        return url;
    }

    private String execute(Request request) throws IOException {
        // Closing the reply after its body is read frees the connection.
        try (Response response = sHttpClient.newCall(request).execute()) {
            return response.body() != null ? response.body().string() : "";
        }
    }
}
