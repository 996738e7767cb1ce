/*
 * Stands in for a DApp and for the services site (services.wallet.example), on one JDK HttpsServer at 127.0.0.1:
 * the DApp browser turns http into https outside --debug, so the site has a certificate of its own for 127.0.0.1,
 * made at start (EC P-256, self-signed). The JVM that starts it trusts that certificate, besides the usual ones, for
 * its HttpsURLConnection loads (the browser's), as a person would after adding it.
 * - GET / is a DApp page that uses the wallet's window.ethereum: eth_requestAccounts, eth_getBalance (answered by
 *   the coin's server through the wallet), personal_sign of a message and eth_sendTransaction of the value in wei in
 *   its fields; each button shows the answer, or "error CODE: MESSAGE", in the element of the same name + "-result";
 * - GET /services/ is a services page that sends the SDK call of its fields (fn, JSON data) to
 *   window.EvreviaServices and shows the answer in "result".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

@SuppressWarnings("deprecation") // bcprov's own certificate generator: bcpkix is not a dependency
public class DAppSiteStandIn implements AutoCloseable {
    private static final String DAPP_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Stand-in DApp</title></head><body>
            <h1>Stand-in DApp</h1>
            <p><button id="accounts" onclick="call(this.id, 'eth_requestAccounts', [])">Connect</button>
                <span id="accounts-result"></span> <span id="accounts-changed"></span></p>
            <p><button id="balance" onclick="call(this.id, 'eth_getBalance', [account, 'latest'])">Balance</button>
                <span id="balance-result"></span></p>
            <p><input id="message" value="Sign in to the stand-in DApp">
                <button id="sign" onclick="call(this.id, 'personal_sign', [hex(field('message')), account])">Sign
                </button> <span id="sign-result"></span></p>
            <p>To <input id="to" size="44"> wei <input id="value">
                <button id="send" onclick="call(this.id, 'eth_sendTransaction',
                    [{from: account, to: field('to'), value: '0x' + BigInt(field('value')).toString(16)}])">Send
                </button> <span id="send-result"></span></p>
            <script>
            var account = null;
            function field(id) { return document.getElementById(id).value; }
            function show(id, text) { document.getElementById(id).textContent = text; }
            function hex(text) {
                return '0x' + Array.from(new TextEncoder().encode(text), function (b) {
                    return ('0' + b.toString(16)).slice(-2); }).join('');
            }
            function call(id, method, params) {
                show(id + '-result', 'waiting');
                window.ethereum.request({method: method, params: params}).then(function (result) {
                    if (method === 'eth_requestAccounts') account = result[0];
                    show(id + '-result', typeof result === 'string' ? result : JSON.stringify(result));
                }, function (error) {
                    show(id + '-result', 'error ' + error.code + ': ' + error.message);
                });
            }
            function listen() {
                window.ethereum.on('accountsChanged', function (accounts) {
                    account = accounts[0];
                    show('accounts-changed', 'changed to ' + account);
                });
            }
            if (window.ethereum) listen(); else window.addEventListener('ethereum#initialized', listen);
            </script></body></html>
            """;
    private static final String SERVICES_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Stand-in services</title></head><body>
            <h1>Stand-in services</h1>
            <p><input id="fn" value="getCoinAccounts"> <input id="data" size="60" value="null">
                <button id="call" onclick="call()">Call</button></p>
            <pre id="result"></pre>
            <script>
            var nextId = 1;
            function call() {
                document.getElementById('result').textContent = 'waiting';
                window.EvreviaServices.postMessage(JSON.stringify({id: nextId++,
                    fn: document.getElementById('fn').value, data: JSON.parse(document.getElementById('data').value)}));
            }
            window.evreviaServicesReply = function (json) {
                var reply = JSON.parse(json);
                document.getElementById('result').textContent = (reply.resolve ? '' : 'error ')
                    + JSON.stringify(reply.result);
            };
            </script></body></html>
            """;
    private static final char[] KEY_PASSWORD = "standin".toCharArray();
    /** The certificates made in this JVM (DApp site, exchange sign-in), trusted besides the usual ones. */
    private static final Set<X509Certificate> OWN = ConcurrentHashMap.newKeySet();

    private final HttpsServer mServer;

    public DAppSiteStandIn(int port) throws Exception {
        mServer = httpsServer(port);
        mServer.createContext("/", exchange -> send(exchange, "/".equals(exchange.getRequestURI().getPath())
                ? DAPP_PAGE : null));
        mServer.createContext("/services/", exchange -> send(exchange, SERVICES_PAGE));
        mServer.start();
    }

    /**
     * An HttpsServer on 127.0.0.1:port (0: any free port), not started, with a certificate of its own for 127.0.0.1
     * made now, which this JVM's HttpsURLConnections trust from now on.
     */
    public static HttpsServer httpsServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86_400_000L));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withECDSA");
        certificate.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate own = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certificate.generate(keys.getPrivate()).getEncoded()));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("site", keys.getPrivate(), KEY_PASSWORD, new Certificate[]{own});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, KEY_PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        trust(own);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        return server;
    }

    /** Usage: DAppSiteStandIn PORT (a wallet in another JVM must trust its certificate: see StandInLauncher). */
    public static void main(String[] args) throws Exception {
        DAppSiteStandIn site = new DAppSiteStandIn(Integer.parseInt(args[0]));
        System.out.println("DApp " + site.dappUrl() + ", services -Devrevia.services.url=" + site.servicesUrl());
    }

    /** This JVM's HttpsURLConnections trust the certificate, and those made before, as well as the default ones. */
    private static void trust(X509Certificate own) throws Exception {
        OWN.add(own);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager usual = (X509TrustManager) factory.getTrustManagers()[0];
        X509TrustManager withOwn = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                usual.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!OWN.contains(chain[0])) {
                    usual.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return usual.getAcceptedIssuers();
            }
        };
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[]{withOwn}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    private static void send(HttpExchange exchange, String page) throws IOException {
        byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The DApp page's URL. */
    public String dappUrl() {
        return "https://127.0.0.1:" + getPort() + "/";
    }

    /** The services page's URL, for evrevia.services.url. */
    public String servicesUrl() {
        return dappUrl() + "services/";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
