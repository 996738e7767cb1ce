/*
 * Wraps one lazily built OkHttp client and one server connection controller behind a single
 * process-wide instance. initialize must run before getInstance, which otherwise throws an Error,
 * and the constructor creates the ServerClientController straight away. The GET and POST variants
 * build a request through createRequest and pass it to executeRequest, which either parses the
 * reply into a Data holder or streams it into a file. The connection methods hand wallet accounts
 * to the controller to start, reset, stop or ping them.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.network.ConnectivityHelper;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Network {

    /**
     * Result holder filled by executeRequest; status starts at 500 and success at false, so a call
     * that throws before any response keeps these defaults, with the exception in e.
     */
    public class Data {

        public int status = 500;
        public boolean success = false;
        public Exception e;
        public String body;
        public Response response;
        public JSONObject json;
        public JSONArray array;
        public String message;
        public String errorCode;

        /**
         * Returns the raw body text, which stays null when no response body was read.
         */
        public String toString(){
            return body;
        }

    }

    private static final Logger log = LoggerFactory.getLogger(Network.class);

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null until initialize runs, then the one shared instance.
     */
    private static Network mInstance;

    private final File mCacheDir;
    private OkHttpClient mHttpClient;
    private final ConnectivityHelper mConnectivityHelper;
    private ServerClientController mServerClientController;

    public static Network getInstance() {
        if (mInstance == null) {
            throw new Error(Network.class.getCanonicalName() + " not initialized!");
        }
        return mInstance;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their arguments.
     */
    public static synchronized Network initialize(File cacheFolder, ConnectivityHelper connectivityHelper) {
        if (mInstance == null) {
            mInstance = new Network(cacheFolder, connectivityHelper);
        }
        return mInstance;
    }

    private Network(File cacheFolder, ConnectivityHelper connectivityHelper) {
        this.mCacheDir = cacheFolder;
        this.mConnectivityHelper = connectivityHelper;
        this.mServerClientController = getServerClientController();
    }

    /**
     * The client is built on first use under a class-wide lock, so concurrent callers get the same
     * client and share one response cache in mCacheDir.
     */
    public OkHttpClient getHttpClient(){
        synchronized (Network.class) {
            if (mHttpClient == null) {
                // Define a shared cache of responses of 256 KB
                final Cache cache = new Cache(mCacheDir, 256 * 1024);

                // MODERN_TLS together with CLEARTEXT allows both HTTPS and plain HTTP URLs;
                // connect and read timeouts are 30 seconds each.
                mHttpClient = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .cache(cache).build();
            }
        }
        return mHttpClient;
    }

    /**
     * Returns a fresh default builder that shares none of the shared client's cache or timeouts.
     */
    public OkHttpClient.Builder createHttpClient(){
        return new OkHttpClient.Builder();
    }

    public Request.Builder createRequest(String url, boolean noCache){
        // Build request
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // noCache makes the request skip any stored response unless the server validates it first.
        if (noCache) {
            builder.cacheControl(new CacheControl.Builder().noCache().build());
        }
        return builder;
    }

    /**
     * The whole body is read as text, then sorted by its JSON type. For example, a 200 reply with
     * body [1,2] sets array to that array, json to {"array":[1,2]} and success to true.
     */
    public Data executeRequest(Request request){
        Response mResponse = null;
        Data result = new Data();
        try {
            mResponse = getHttpClient().newCall(request).execute();
            result.response = mResponse;
            // string() reads the entire body into memory in one go.
            result.body = mResponse.body().string();
            result.status = mResponse.code();
            try {
                Object json = new JSONTokener(result.body).nextValue();
                if (json instanceof JSONObject) {
                    result.json = (JSONObject) json;
                    // optJSONArray gives null when the object has no "data" array, so array may be
                    // null here.
                    result.array = result.json.optJSONArray("data");
                } else if (json instanceof JSONArray) {
                    result.array = (JSONArray) json;
                    result.json = new JSONObject().put("array", (JSONArray) json);
                } else {
                    if (result.body.isEmpty()){
                        result.status = 204;
                    } else {
                        result.status = 400;
                    }
                }
            } catch (JSONException e) {
                // A parse failure only rewrites a 200, to 204 for an empty body or to 400 with the
                // parse error kept; any other code such as 404 stays as it was and json stays
                // null.
                if (result.status == 200 && result.body.isEmpty()) {
                    result.status = 204;
                } else if (result.status == 200) {
                    result.status = 400;
                    result.e = e;
                }
            }
            // Only 200 and 204 count as success, so a 201 is reported as a failure. For failures,
            // message and code come from the JSON object, and if json is null or either key is
            // missing the exception lands in e instead.
            if (( result.status != 200 ) && ( result.status != 204 )){
                try {
                    result.message = result.json.getString("message");
                    result.errorCode = result.json.getString("code");
                } catch (Exception e) {
                    result.e = e;
                }
            } else {
                result.success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.e = e;
        }
        return result;
    }

    /**
     * Streams the body into the given file in 1 KB chunks; returns the file, or null for a non-2xx
     * reply or an IOException.
     */
    public File executeRequest(Request request, File file){
        Response mResponse = null;
        try {
            mResponse = getHttpClient().newCall(request).execute();
            if (!mResponse.isSuccessful()) return null;
            FileOutputStream output = new FileOutputStream(file);
            InputStream input = mResponse.body().byteStream();
            byte data[] = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            output.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cached responses are allowed for this form.
     */
    public Data GET(String url){
        return GET(url, false);
    }

    public Data GET(String url, boolean noCache){
        Request.Builder requestBuilder = createRequest(url, noCache);
        Request request = requestBuilder.build();
        return executeRequest(request);
    }

    /**
     * Downloads with caching allowed, through the file-writing executeRequest.
     */
    public File GET(String url, File file){
        Request.Builder requestBuilder = createRequest(url, false);
        Request request = requestBuilder.build();
        return executeRequest(request, file);
    }

    /**
     * A null body is sent as the empty JSON object "{}"; every POST here bypasses the cache.
     */
    public Data POST(String url, String postData){
        if (postData == null) postData = "{}";
        RequestBody body = RequestBody.create(JSON, postData);
        Request.Builder requestBuilder = createRequest(url, true).post(body);
        Request request = requestBuilder.build();
        return executeRequest(request);
    }

    /**
     * Sends one multipart form part under key, named fileName, whose content is read from the file
     * at filePath with the given media type.
     */
    public Data POST(String url, String key, String fileName, String filePath, MediaType mime){
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(key, fileName,
                        RequestBody.create(mime, file))
                .build();
        Request.Builder requestBuilder = createRequest(url, true).post(body);
        Request request = requestBuilder.build();
        return executeRequest(request);
    }

    /**
     * Same multipart upload, but the part's content comes from the in-memory bytes.
     */
    public Data POST(String url, String key, String fileName, byte[] bytes, MediaType mime){
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(key, fileName,
                        RequestBody.create(mime, bytes))
                .build();
        Request.Builder requestBuilder = createRequest(url, true).post(body);
        Request request = requestBuilder.build();
        return executeRequest(request);
    }

    /**
     * Created once with the client id and the default coin servers; when a cache folder was given
     * it also gets a 5 MB cache. Because the constructor calls this, the field is set for the
     * instance's whole life.
     */
    public ServerClientController getServerClientController() {
        if (mServerClientController == null) {
            mServerClientController = new ServerClientController(AppConfig.ClientVersionAndId,
                    CoreConfig.DEFAULT_COINS_SERVERS, mConnectivityHelper);
            if (mCacheDir != null) {
                mServerClientController.setCacheDir(mCacheDir, 5 * 1024 * 1024);
            }
        }
        return mServerClientController;
    }

    /**
     * One asynchronous connection is started per account; a null wallet does nothing.
     */
    public void startConnections(Wallet allWallets) {
        // Initiate connections for all accounts of the wallet
        if (mServerClientController != null && allWallets != null) {
            for (WalletAccount account : allWallets.getAllAccounts()) {
                mServerClientController.startAsync(account);
            }
        }
    }

    public void stopConnections(){
        if (mServerClientController != null) {
            mServerClientController.stopAllAsync();
        }
    }

    public void resetConnection(WalletAccount account){
        if (mServerClientController != null) {
            mServerClientController.startOrResetAccountAsync(account);
        }
    }

    public void startConnection(WalletAccount account){
        if (mServerClientController != null) {
            mServerClientController.startAsync(account);
        }
    }

    public void pingConnections(){
        if (mServerClientController != null) {
            mServerClientController.ping();
        }
    }

}
