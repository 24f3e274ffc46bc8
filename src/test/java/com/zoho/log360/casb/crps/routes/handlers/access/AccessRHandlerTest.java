/*
 * Runs a full SAML login through a started ProxyServer over HTTPS. Setup runs a key script, loads
 * the IdP signing entry from a PKCS12 keystore, starts the controller and IP-service fixtures and
 * a cache service, seeds the instance token, and only then starts the proxy. Tests post signed
 * SAML Responses to the proxy's SP URL with OkHttp. An allowed login must return a page that
 * auto-posts a re-signed Response to the app's ACS with the session id, plus two session cookies
 * that decode with the SAML key entry. A login blocked by the cached location, or one whose
 * Response was altered after signing, must get a 403 with no cookies.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.auth.JweManager;
import com.zoho.log360.casb.crps.auth.JwtManager;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemConfigCreator;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemService;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemUtil;
import com.zoho.log360.casb.crps.config.ProxyConfigCreator;
import com.zoho.log360.casb.crps.config.keystore.KeyEntryType;
import com.zoho.log360.casb.crps.config.keystore.KeyStoreManager;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.casb.ControllerProps;
import com.zoho.log360.casb.crps.controller.ipservice.IPServiceController;
import com.zoho.log360.casb.crps.entities.GeoLocation;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.proxy.ProxyServer;
import com.zoho.log360.casb.crps.saml.SamlDocument;
import com.zoho.log360.casb.crps.saml.signer.SignerSamlXml;
import com.zoho.log360.casb.crps.saml.validator.SamlValidator;
import com.zoho.log360.casb.standin.ControllerStandIn;
import com.zoho.log360.casb.standin.IPServiceStandIn;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SAML login through the running proxy (role proxy, as Starter joins it) against the controller and IP-service
 * stand-ins and the redis-server of .ci/run: the org of stubs/data/crps/orgs.json, its IdP key from the controller's
 * keystore, and the policies of stubs/data/crps/policies.json (access from DE is blocked).
 */
public class AccessRHandlerTest {

    /**
     * Used both as the POST target and as Destination and Recipient inside the signed Response, so
     * the three always agree.
     */
    private static String loginUrl;
    private static ControllerStandIn controller;
    private static IPServiceStandIn ipService;
    private static HypermemService hypermem;
    private static ProxyServer proxy;
    /**
     * Private key and certificate that sign the test's Responses; the public key later verifies
     * the Response the proxy forwards.
     */
    private static KeyStore.PrivateKeyEntry idp;
    private static OkHttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // The keystores read below are produced by this script, so a non-zero exit fails the whole
        // class at once.
        assertEquals(0, new ProcessBuilder("bash", "stubs/crps-keys.sh").inheritIO().start().waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("resources/keys/controller.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The alias and password must be the ones the keystore was written with; otherwise
        // getEntry fails or the cast has nothing to work on.
        idp = (KeyStore.PrivateKeyEntry) keyStore.getEntry("org", new KeyStore.PasswordProtection("changeit".toCharArray()));
        // the ports the proxy and its controller client read, which an earlier test in this JVM may have set
        loginUrl = "https://rpadmin.proxy.test:" + ServerProps.props().httpsPort() + "/saml/sp/x/1001/app-config-1";
        // The controller fixture listens at the host name the controller client is configured
        // with, so the proxy reaches it without a settings change.
        controller = controllerAt(ControllerProps.props().cphostname());
        controller.start();
        ipService = new IPServiceStandIn();
        ipService.start();
        // The cache service starts before the seeding below, because those writes go through the
        // shared HypermemClient.
        hypermem = new HypermemService(new HypermemConfigCreator().createPoolConfig());
        hypermem.start();
        // the instance token as /update-instance-token keeps it; no location cached from an earlier run
        HypermemClient.getInstance().set("1001", "instance-token-1001");
        HypermemClient.getInstance().deletePattern("L3C:CRPS:GEO_LOCATION:*");
        CasbController casbController = new CasbController();
        proxy = new ProxyServer(new ProxyConfigCreator(casbController, new GeoLocator(new IPServiceController()), null).create());
        // Started last, after everything it depends on is listening.
        proxy.start();

        // Accepts any certificate chain, so the client can speak TLS to the proxy's test
        // certificate.
        X509TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] { trustAll }, new SecureRandom());
        // DNS maps every host to loopback, so the proxy's test host names reach the local proxy.
        // Redirects are not followed, so the test sees the proxy's own status, body and Set-Cookie
        // headers.
        client = new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), trustAll)
                .hostnameVerifier((host, session) -> true)
                .dns(host -> List.of(InetAddress.getLoopbackAddress()))
                .followRedirects(false).build();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stopped in the reverse order of starting, proxy first.
        proxy.stop();
        hypermem.stop();
        ipService.stop();
        controller.stop();
    }

    /** The controller stand-in of the settings files, listening at the given control-plane URL. */
    public static ControllerStandIn controllerAt(String url) throws Exception {
        // The settings loader is a non-public static method on the fixture's superclass, so it is
        // looked up there and invoked with a null target.
        Method settings = ControllerStandIn.class.getSuperclass().getDeclaredMethod("settings", String.class);
        settings.setAccessible(true);
        Properties cc = (Properties) settings.invoke(null, "cc.properties");
        // Only the control-plane host name is replaced; the rest of cc.properties is kept.
        cc.setProperty("com.zoho.log360.cc.cp.hostname", url);
        Constructor<ControllerStandIn> constructor = ControllerStandIn.class.getDeclaredConstructor(Properties.class, Properties.class);
        constructor.setAccessible(true);
        // The constructor is not public either; it takes the adjusted cc settings and the
        // fixture's own properties file.
        return constructor.newInstance(cc, settings.invoke(null, "crps-standins.properties"));
    }

    /** A Response for the org's app, signed by its IdP. */
    private static String signedResponse(String nameId) throws Exception {
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
                + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r1\" Version=\"2.0\" "
                + "IssueInstant=\"2026-01-01T00:00:00Z\" Destination=\"" + loginUrl + "\">"
                + "<saml:Issuer>https://idp.example.com</saml:Issuer><saml:Assertion ID=\"_a1\" Version=\"2.0\" "
                + "IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>https://idp.example.com</saml:Issuer><saml:Subject>"
                + "<saml:NameID>" + nameId + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData Recipient=\"" + loginUrl + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "</saml:Assertion></samlp:Response>";
        // The XML is base64-encoded before signing, and signResponse returns the signed document
        // in the form the SAMLResponse field expects.
        return new SignerSamlXml(idp.getPrivateKey(), (X509Certificate) idp.getCertificate())
                .signResponse(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Posts the Response with a fixed RelayState, which the allowed case expects to see echoed in
     * the page's form.
     */
    private static Response login(String samlResponse) throws Exception {
        return client.newCall(new Request.Builder().url(loginUrl)
                .post(new FormBody.Builder().add("SAMLResponse", samlResponse).add("RelayState", "state-1").build())
                .build()).execute();
    }

    @Test
    void allowedLoginPostsTheResignedResponseToTheAppWithTheSessionCookies() throws Exception {
        try (Response response = login(signedResponse("alice@example.com"))) {
            String page = response.body().string();
            assertEquals(200, response.code(), page);
            // The form posts to the app's host under the proxy domain, with the new session id in
            // the query.
            assertTrue(page.contains("action=\"https://app.example.com.proxy.test/saml/acs?zrpSessionId="), page);
            assertTrue(page.contains("name=\"RelayState\" value=\"state-1\""), page);
            List<String> cookies = response.headers("Set-Cookie");
            // Exactly two cookies, global first and org second; the order check relies on the
            // order of the headers.
            assertEquals(2, cookies.size(), cookies.toString());
            assertTrue(cookies.get(0).startsWith("zrpGlobalCookie=") && cookies.get(1).startsWith("zrpOrgCookie="), cookies.toString());
            // both read back with the SAML key entry, as SessionPolicyEnforcer reads them
            KeyStore.PrivateKeyEntry saml = new KeyStoreManager(KeyStoreManager.create()).entry(KeyEntryType.SAML);
            // Keeps only the name=value part before the first semicolon of each Set-Cookie and
            // joins them as a Cookie header would send them.
            String cookieHeader = cookies.stream().map(c -> c.substring(0, c.indexOf(';'))).collect(Collectors.joining("; "));
            UserSession session = new GlobalCookieSerializer(JwtManager.create(saml), "proxy.test")
                    .deserialize(cookieHeader).orElseThrow().sessions().get(0);
            assertEquals("alice@example.com", session.sessionIdentity().actor());
            // The org cookie must name the same session as the global cookie.
            assertEquals(session.sessionId(), new OrgCookieSerializer(JweManager.create(saml), "proxy.test")
                    .deserialize(cookieHeader).orElseThrow().sessions().get(0).sessionId());
            // The session id in the page's form URL is the one the cookies carry.
            assertTrue(page.contains("zrpSessionId=" + session.sessionId()), page);

            // Pulls the base64 SAMLResponse out of the auto-post form that is sent to the app.
            Matcher form = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page);
            assertTrue(form.find());
            SamlDocument forwarded = SamlDocument.create(form.group(1), false);
            // The forwarded Response verifies against the IdP's public key, the same key the test
            // signed with.
            assertTrue(new SamlValidator(forwarded, idp.getCertificate().getPublicKey()).validate());
            // Decoded to check that Destination and Recipient were rewritten from the proxy's URL
            // to the app's own ACS.
            String xml = new String(Base64.getDecoder().decode(form.group(1)), StandardCharsets.UTF_8);
            assertTrue(xml.contains("Destination=\"https://app.example.com/saml/acs\""), xml);
            assertTrue(xml.contains("Recipient=\"https://app.example.com/saml/acs\""), xml);
        }
    }

    @Test
    void loginBlockedByPolicyOrWithAChangedResponseGetsTheAccessRestrictedPage() throws Exception {
        // the client's address located in DE, which the org's access policy blocks, as the IP service would give it
        HypermemClient.getInstance().set(HypermemUtil.getCacheKey("GEO_LOCATION", "127.0.0.1"),
                new GeoLocation("127.0.0.1", "DE", "+0100", "Germany", 0, ""), 60);
        try (Response response = login(signedResponse("alice@example.com"))) {
            assertEquals(403, response.code());
            assertTrue(response.body().string().contains("Access Restricted"));
            // A refused login must not set any session cookie.
            assertTrue(response.headers("Set-Cookie").isEmpty());
        }
        // Decodes the signed Response, changes the user in the NameID and re-encodes it without
        // signing again, so the signature no longer matches the content.
        String changed = Base64.getEncoder().encodeToString(new String(Base64.getDecoder().decode(signedResponse("alice@example.com")),
                StandardCharsets.UTF_8).replace("alice@", "mallory@").getBytes(StandardCharsets.UTF_8));
        // The seeded location is removed first, so the second refusal can only come from the
        // altered Response.
        HypermemClient.getInstance().deletePattern("L3C:CRPS:GEO_LOCATION:*");
        try (Response response = login(changed)) {
            assertEquals(403, response.code());
            // An iterator with no next element means there is no Set-Cookie header at all.
            assertFalse(response.headers("Set-Cookie").iterator().hasNext());
        }
    }
}
