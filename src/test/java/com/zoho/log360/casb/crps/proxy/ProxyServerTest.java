package com.zoho.log360.casb.crps.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.log360.casb.crps.Starter;
import com.zoho.log360.casb.crps.auth.JweManager;
import com.zoho.log360.casb.crps.auth.JwtManager;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemConfigCreator;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemService;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;
import com.zoho.log360.casb.crps.config.ProxyConfigCreator;
import com.zoho.log360.casb.crps.config.TransformerConfigCreator;
import com.zoho.log360.casb.crps.config.keystore.KeyEntryType;
import com.zoho.log360.casb.crps.config.keystore.KeyStoreManager;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.ipservice.IPServiceController;
import com.zoho.log360.casb.crps.entities.GeoLocation;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.OrgCookie;
import com.zoho.log360.casb.crps.entities.SessionId;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.logger.audit.logupload.LogUploadQueue;
import com.zoho.log360.casb.crps.transformer.server.TransformerServer;
import com.zoho.log360.casb.standin.ControllerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The proxy's own job end to end: Starter's services (JS transformer, proxy, Redis pool) in front of an HTTPS
 * backend on 127.0.0.1, reached as localhost.&lt;proxy domain&gt; so that no hosts file is needed. The backend's
 * self-signed certificate is made here and given to the JVM's trust store through javax.net.ssl.trustStore.
 * Needs node and the redis-server of .ci/run; the keys are made by stubs/crps-keys.sh and the controller stand-in
 * is started here.
 */
class ProxyServerTest {

    /**
     * Used in the posted instance token, in the session identity and in the cache keys deleted on
     * teardown.
     */
    private static final String ORG_ID = "1001";
    private static final String INSTANCE_TOKEN = "instance-token-1001";

    private static final Map<String, String[]> BACKEND_FILES = Map.of(
            "/page.html", new String[] {"text/html; charset=utf-8",
                    "<html><head><link rel=\"stylesheet\" href=\"https://localhost/style.css\"></head>"
                            + "<body><a href=\"https://localhost/next.html\">next</a></body></html>"},
            "/style.css", new String[] {"text/css", "body{background:url(https://localhost/bg.png)}"},
            "/app.js", new String[] {"application/javascript", "var api = \"https://api.example.com/data\";"});

    /**
     * The backend's handler threads add entries while the test thread reads them, hence the
     * copy-on-write list. Each entry is the full request URI, query string included.
     */
    private static final List<String> backendRequests = new CopyOnWriteArrayList<>();
    private static HttpsServer backend;
    /**
     * Deleted in stop() once the backend's certificate is no longer needed.
     */
    private static File trustStore;
    private static ControllerStandIn controller;
    private static TransformerServer transformer;
    private static Starter starter;
    private static OkHttpClient client;
    private static String proxyDomain;
    private static int httpsPort;

    @BeforeAll
    static void startProxyAndBackend() throws Exception {
        // The key script must exit with 0 before any code here reads keys through KeyStoreManager.
        assertEquals(0, new ProcessBuilder("bash", "stubs/crps-keys.sh").inheritIO().start().waitFor());
        // The backend listens in this test's port range, unless a test before it in this JVM has already read the
        // settings; the proxy, transformer and controller stand-in use the ports of the settings files.
        System.setProperty("com.zoho.log360.server.backend.port", "19201");
        ServerProps settings = ServerProps.props();
        proxyDomain = settings.proxyDomain();
        httpsPort = settings.httpsPort();
        transformer = new TransformerServer(TransformerConfigCreator.of(settings.transformerService()).create());
        // startBackend also sets the JVM's default trust-store properties. That happens before any
        // service starts, because the default SSL context reads those properties once, when it is
        // first built.
        startBackend(settings.backendPort());
        controller = new ControllerStandIn();
        controller.start();

        // One CasbController instance serves both the proxy configuration and its log upload
        // queue.
        CasbController casbController = new CasbController();
        var proxyConfig = new ProxyConfigCreator(casbController, new GeoLocator(new IPServiceController()),
                new LogUploadQueue(casbController)).create();
        // The transformer is also kept in its own field so that stop() can shut its node process
        // down even if starter never started.
        starter = new Starter()
                .addNext(transformer)
                .addNext(new ProxyServer(proxyConfig))
                .addNext(new HypermemService(new HypermemConfigCreator().createPoolConfig()));
        starter.start();

        // The client's trust comes from KeyStoreManager.create(), not from the backend trust store
        // that startBackend installs as the JVM default.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStoreManager.create());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trust.getTrustManagers(), null);
        // OkHttp needs the X509TrustManager alongside the socket factory, so the first trust
        // manager is cast. Limiting the client to HTTP/1.1 keeps it from negotiating another
        // protocol with the proxy.
        client = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0])
                .protocols(List.of(Protocol.HTTP_1_1))
                .build();
    }

    @AfterAll
    static void stop() throws Exception {
        try {
            // Removes the cache entries stored under the org id and its LICENSE key while the
            // HypermemService is still running, that is, before starter.stop().
            HypermemClient.getInstance().delete(ORG_ID);
            HypermemClient.getInstance().delete(HypermemUtil.getCacheKey("LICENSE", ORG_ID));
            starter.stop();
        } finally {
            // Also when a service failed to start: no node process or server outlives the test.
            transformer.stop();
            // The controller and the backend may be null if startup failed before they were
            // created.
            if (controller != null) {
                controller.stop();
            }
            if (backend != null) {
                backend.stop(0);
            }
            trustStore.delete();
            // Clearing these properties keeps later tests in the same JVM from using the deleted
            // temporary trust store.
            List.of("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
                    .forEach(System::clearProperty);
        }
    }

    @Test
    void pageLinksBecomeProxiedAndProxyParametersNeverReachTheBackend() throws Exception {
        // zrpSessionId and zrpSource are the proxy's own parameters. The page is expected to come
        // back with its links rewritten to carry them.
        String page = send("localhost", "/page.html?zrpSessionId=123456&zrpSource=a-href", null, null, 200);

        String proxied = "https://localhost." + proxyDomain;
        // Each rewritten URL uses the proxied host and gets a zrpSource naming where it was found
        // (link-href for a stylesheet link, a-href for an anchor). The "&amp;" is expected because
        // the URL sits inside an HTML attribute.
        assertTrue(page.contains("href=\"" + proxied + "/style.css?zrpSource=link-href&amp;zrpSessionId=123456\""), page);
        assertTrue(page.contains("href=\"" + proxied + "/next.html?zrpSource=a-href&amp;zrpSessionId=123456\""), page);
        // The page is also expected to load windowMod.js from the rpadmin host of the proxy
        // domain.
        assertTrue(page.contains("src=\"https://rpadmin." + proxyDomain + "/log360/casb/crps/windowMod.js\""), page);
        // A List's contains compares whole strings, and the backend records the full URI. So
        // "/page.html" alone proves that the proxy removed both of its parameters before
        // forwarding.
        assertTrue(backendRequests.contains("/page.html"), backendRequests.toString());
    }

    @Test
    void stylesheetUrlsBecomeProxied() throws Exception {
        String css = send("localhost", "/style.css?zrpSessionId=123456", null, null, 200);

        String proxied = "https://localhost." + proxyDomain;
        // Inside CSS the proxy's URL is joined with a plain "&", and zrpSource becomes css-url.
        assertEquals("body{background:url(" + proxied + "/bg.png?zrpSource=css-url&zrpSessionId=123456)}", css);
    }

    @Test
    void scriptGoesThroughTheTransformer() throws Exception {
        // No session parameter is sent. The script is expected to come back with a prefix and its
        // hosts rewritten.
        String script = send("localhost", "/app.js", null, null, 200);

        assertTrue(script.startsWith("if(typeof importScripts != 'undefined'"), script);
        // The string host api.example.com is expected to become api.example.com.<proxy domain>,
        // with the script's original text otherwise kept after the prefix.
        assertTrue(script.endsWith("\nvar api = \"https://api.example.com." + proxyDomain + "/data\";"), script);
    }

    /** The controller stand-in answers every licence check with "not active". */
    @Test
    void aRequestOfAnOrgWithoutAnActiveLicenceIsRefused() throws Exception {
        // Posted to the rpadmin host, this registers the instance token for ORG_ID before the
        // cookies for that org are built.
        String token = "{\"uuid\":\"" + ORG_ID + "\",\"instance-token\":\"" + INSTANCE_TOKEN + "\"}";
        send("rpadmin", "/update-instance-token", token, null, 200);
        // The session id "123456" matches the zrpSessionId of the request below, and the identity
        // belongs to ORG_ID.
        var identity = new SessionIdentity("1001-1", "Example Drive", "Example Drive", "example", 1, "Storage",
                "user@example.com", ORG_ID, "host-1", "5001", true, false, "");
        var globalCookie = new GlobalCookie(new GeoLocation("127.0.0.1", "US", "-0500", "United States", 0, ""),
                List.of(new UserSession(SessionId.of("123456"), identity)));
        // The SAML key entry signs the global cookie's JWT and encrypts the org cookie's JWE.
        var key = new KeyStoreManager(KeyStoreManager.create()).entry(KeyEntryType.SAML);
        String global = new GlobalCookieSerializer(JwtManager.create(key), proxyDomain).serialize(globalCookie);
        String org = new OrgCookieSerializer(JweManager.create(key), proxyDomain).serialize(new OrgCookie());
        // split(";")[0] keeps only the name=value part of each serialized cookie and drops the
        // attributes that follow it.
        String cookies = global.split(";")[0] + "; " + org.split(";")[0];
        // The size is recorded before the request so that the assertion below can show that
        // nothing new reached the backend.
        int backendRequestsBefore = backendRequests.size();

        String page = send("localhost", "/next.html?zrpSessionId=123456", null, cookies, 403);

        assertTrue(page.contains("License has expired"), page);
        // An unchanged count means the proxy refused the request before forwarding it.
        assertEquals(backendRequestsBefore, backendRequests.size());
    }

    /** Only pages of the proxy domain may read the session routes' answers with the user's cookies. */
    @Test
    void sessionRoutesAllowOnlyTheProxyDomainsOrigins() throws Exception {
        for (String path : List.of("/log360/casb/crps/addUserIdentity", "/ensurePolicyAdherence")) {
            for (String origin : List.of("https://localhost." + proxyDomain, "https://other.example")) {
                Request preflight = new Request.Builder().url("https://127.0.0.1:" + httpsPort + path)
                        .header("Host", "rpadmin." + proxyDomain).header("Origin", origin).method("OPTIONS", null).build();
                try (Response response = client.newCall(preflight).execute()) {
                    assertEquals(origin.endsWith(proxyDomain), origin.equals(response.header("Access-Control-Allow-Origin")),
                            path + " " + origin);
                }
            }
        }
    }

    /**
     * Sends a GET when json is null and a JSON POST otherwise. The body is read before the status
     * is checked so that a wrong status prints the body.
     */
    private static String send(String host, String path, String json, String cookies, int status) throws Exception {
        Request.Builder request = new Request.Builder()
                .url("https://127.0.0.1:" + httpsPort + path)
                .header("Host", host + "." + proxyDomain);
        if (json != null) {
            request.post(RequestBody.create(json, MediaType.get("application/json")));
        }
        if (cookies != null) {
            request.header("Cookie", cookies);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            String body = response.body().string();
            assertEquals(status, response.code(), body);
            return body;
        }
    }

    /** An HTTPS server for host localhost with a certificate made here, which the JVM is told to trust. */
    private static void startBackend(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        // The current millisecond time doubles as the serial number. The certificate is valid from
        // one minute in the past to 86,400,000 ms (24 hours) ahead. The subjectAlternativeName
        // entry for localhost is what lets a hostname check for "localhost" pass.
        var builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000), name, keyPair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        // Issuer and subject are the same name, and the certificate is signed with its own private
        // key, so it is self-signed.
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        // One password protects both the trust store file and the private key entry below.
        char[] password = "changeit".toCharArray();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", certificate);
        trustStore = File.createTempFile("backend-trust", ".p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // This second, in-memory store holds the private key with its certificate chain. It feeds
        // only the backend's server-side SSL context.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("backend", keyPair.getPrivate(), password, new X509Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        // A backlog of 0 leaves the queue length to the system default.
        backend = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // The handler records the full URI but looks up the body by path alone. Unknown paths get
        // an empty text/plain answer.
        backend.createContext("/", exchange -> {
            backendRequests.add(exchange.getRequestURI().toString());
            String[] file = BACKEND_FILES.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"text/plain", ""});
            byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file[0]);
            // For an empty body the length is 0, which HttpExchange treats as a chunked response
            // of any length; closing the body stream ends it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
    }
}
