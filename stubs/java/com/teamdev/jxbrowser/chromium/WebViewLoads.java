// Part of the JxBrowser 6 stand-in (no JxBrowser counterpart): routes the http and https loads of WebView pages
// through the BrowserContext's NetworkDelegate and ProtocolHandler, as Chromium did for JxBrowser. Loads made by
// anything else keep the JDK's own handlers.
package com.teamdev.jxbrowser.chromium;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebViewLoads implements URLStreamHandlerFactory {
    static final Set<String> SCHEMES = Set.of("http", "https");
    /** Made before the factory is set, so they keep the JDK's handlers: new URL(jdkUrl, spec) reuses them. */
    private static final Map<String, URL> JDK_URLS = new HashMap<>();
    private static final Pattern HEAD_TAG = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOCTYPE = Pattern.compile("\\s*<!doctype", Pattern.CASE_INSENSITIVE);
    private static boolean sInstalled;

    private WebViewLoads() {
    }

    static synchronized void install() {
        if (sInstalled) {
            return;
        }
        // WebView's HTTP/2 loader goes through java.net.http, which never asks URL stream handlers.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        try {
            for (String scheme : SCHEMES) {
                JDK_URLS.put(scheme, new URL(scheme + "://localhost/"));
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(new WebViewLoads());
        sInstalled = true;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URL jdkUrl = JDK_URLS.get(protocol);
        return jdkUrl == null ? null : new Handler(jdkUrl);
    }

    /** WebView loads run in com.sun.webkit.network (on its URL-Loader threads, or on the JavaFX thread). */
    private static boolean isWebViewLoad() {
        return StackWalker.getInstance().walk(frames ->
                frames.anyMatch(frame -> frame.getClassName().startsWith("com.sun.webkit.network.")));
    }

    private static final class Handler extends URLStreamHandler {
        private final URL mJdkUrl;

        Handler(URL jdkUrl) {
            mJdkUrl = jdkUrl;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            BrowserContext context = BrowserContext.DEFAULT;
            NetworkDelegate delegate = context.getNetworkService().getNetworkDelegate();
            if (isWebViewLoad()) {
                String spec = url.toExternalForm();
                try {
                    if (delegate != null) {
                        delegate.onBeforeURLRequest(new BeforeURLRequestParams(spec));
                    }
                    ProtocolHandler handler = context.getProtocolService().getProtocolHandler(url.getProtocol());
                    if (handler != null) {
                        return new ServedConnection(url, handler.onRequest(new URLRequest(spec)));
                    }
                    if (delegate != null) {
                        delegate.onBeforeSendHeaders(new BeforeSendHeadersParams());
                    }
                } catch (RuntimeException e) {
                    throw new IOException("loading " + spec + " failed", e);
                }
            }
            URL jdkUrl = new URL(mJdkUrl, url.toExternalForm());
            return proxy == null ? jdkUrl.openConnection() : jdkUrl.openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return mJdkUrl.getDefaultPort();
        }
    }

    /** A ProtocolHandler's answer: 200 with its data and headers, or 404 for none. */
    private static final class ServedConnection extends HttpURLConnection {
        private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final byte[] mBody;

        ServedConnection(URL url, URLResponse response) {
            super(url);
            if (response == null) {
                responseCode = HTTP_NOT_FOUND;
                responseMessage = "Not Found";
                mBody = new byte[0];
            } else {
                responseCode = HTTP_OK;
                responseMessage = "OK";
                mHeaders.putAll(response.getHeaders().asMap());
                mBody = withScriptContextCall(response.getData() == null ? new byte[0] : response.getData(),
                        mHeaders.get("Content-Type"));
            }
            mHeaders.put("Content-Length", String.valueOf(mBody.length));
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public String getResponseMessage() {
            return responseMessage;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (responseCode != HTTP_OK) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(mBody);
        }

        @Override
        public InputStream getErrorStream() {
            return responseCode == HTTP_OK ? null : new ByteArrayInputStream(mBody);
        }

        @Override
        public String getHeaderField(String name) {
            return mHeaders.get(name);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            Map<String, List<String>> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            mHeaders.forEach((name, value) -> fields.put(name, List.of(value)));
            return Collections.unmodifiableMap(fields);
        }
    }

    /**
     * WebView has no hook before a page's scripts run, but its alert handler runs inside the script that calls it.
     * So an HTML page served by a handler gets, as its first script, an alert that Browser takes as the moment its
     * script context is created. It goes after the head tag (or the doctype), so standards mode stays.
     */
    static byte[] withScriptContextCall(byte[] data, String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("text/html")) {
            return data;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1); // one char per byte: indexes are byte offsets
        Matcher head = HEAD_TAG.matcher(text);
        int at;
        if (head.find()) {
            at = head.end();
        } else if (DOCTYPE.matcher(text).lookingAt()) {
            at = text.indexOf('>') + 1;
        } else if (text.stripLeading().startsWith("<")) {
            at = 0;
        } else {
            return data;
        }
        byte[] call = Browser.SCRIPT_CONTEXT_CALL.getBytes(StandardCharsets.ISO_8859_1);
        byte[] result = new byte[data.length + call.length];
        System.arraycopy(data, 0, result, 0, at);
        System.arraycopy(call, 0, result, at, call.length);
        System.arraycopy(data, at, result, at + call.length, data.length - at);
        return result;
    }
}
