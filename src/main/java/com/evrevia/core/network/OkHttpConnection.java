package com.evrevia.core.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/** Base of the clients of JSON web APIs. */
public class OkHttpConnection {
    protected static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    protected final OkHttpClient mHttpClient;

    protected OkHttpConnection(OkHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    protected OkHttpConnection() {
        // Each instance made this way gets its own OkHttpClient with default settings.
        this(new OkHttpClient());
    }

    /** The JSON object the API answers; an HTTP error throws with the reply's "error", else its status. */
    protected JSONObject makeApiCall(Request request) throws IOException, JSONException {
        // try-with-resources closes the response and releases its connection, also when this
        // method throws.
        try (Response response = mHttpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check so an error reply's JSON can be used.
            String reply = body != null ? body.string() : "";
            if (!response.isSuccessful()) {
                // A body that is not a JSON object falls back to the status, e.g. "HTTP 503".
                JSONObject json = reply.trim().startsWith("{") ? new JSONObject(reply) : new JSONObject();
                throw new IOException(json.optString("error", "HTTP " + response.code()));
            }
            // A successful reply with an empty or non-object body throws JSONException.
            return new JSONObject(reply);
        }
    }
}
