/*
 * Drives AccessRequestRHandler through a Route without any server. handle() builds a Netty
 * request, wraps it in FullProxyRequest and calls the handler with the route's params, returning
 * the filled FullProxyResponse. The CasbController is an anonymous subclass whose accessData
 * returns the IdP SSO URL, the proxy's ACS URL and the spCert field, so a test switches the SP
 * certificate by setting that field before a call. Tests parse the returned auto-post form with a
 * regex and read the forwarded AuthnRequest back through SamlDocument.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.responses.AccessData;
import com.zoho.log360.casb.crps.entities.AccessMetaData;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.routes.Route;
import com.zoho.log360.casb.crps.routes.RouteParams;
import com.zoho.log360.casb.crps.routes.RouterPaths;
import com.zoho.log360.casb.crps.saml.SamlDocument;
import com.zoho.log360.casb.crps.saml.SamlFixtures;
import com.zoho.log360.casb.crps.saml.SamlFixtures.Credential;
import com.zoho.log360.casb.crps.saml.signer.SignerSamlXml;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The SP-initiated login route: an AuthnRequest from the app is checked and sent on to the
 * identity provider with the proxy's ACS URL. The controller's answer is made in the test.
 */
class AccessRequestRHandlerTest {

    private static final String IDP_SSO = "https://idp.example.com/sso";
    /**
     * A text block whose trailing backslashes join the lines, so the XML has no line breaks. It
     * carries the app's own ACS URL, which the tests expect the handler to replace.
     */
    private static final String REQUEST = """
            <samlp:AuthnRequest xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" ID="_q1" Version="2.0" \
            IssueInstant="2026-12-17T00:00:00Z" AssertionConsumerServiceURL="https://app.example.com/sso/acs">\
            <saml:Issuer xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion">https://app.example.com</saml:Issuer></samlp:AuthnRequest>""";
    /**
     * Captures the form action and the SAMLRequest value. [\s\S]* crosses line breaks, and because
     * it is greedy it settles on the last SAMLRequest field after the action.
     */
    private static final Pattern FORM = Pattern.compile("action=\"([^\"]*)\"[\\s\\S]*name=\"SAMLRequest\" value=\"([^\"]*)\"");

    /**
     * Read when accessData runs, not when the route is built, so a test can change it between
     * requests.
     */
    private X509Certificate spCert;

    /**
     * Matches any path under the SP-initiated prefix and binds the last segment as the config id;
     * every test URI ends in the config id that accessData asserts.
     */
    private final Route route = Route.create(RouterPaths.SP_INITIATED + "/.*/:%s".formatted(RouteParams.CONFIG_ID),
            new AccessRequestRHandler(new CasbController() {
                @Override
                public AccessData accessData(String instanceToken, String configId, String nameId) {
                    assertEquals("cfg1", configId);
                    // Only the SSO URL, the ACS URL and the SP certificate are filled; the other
                    // fields are null.
                    return new AccessData(null, new AccessMetaData(null, IDP_SSO, SamlFixtures.IDP_ACS, null, null, spCert, null, null, null));
                }
            }));

    @Test
    void authnRequestFromGetIsPostedToTheIdpWithTheProxyAcsUrl() throws Exception {
        // The request is deflated raw (nowrap true, no zlib header), then base64-encoded, then
        // URL-encoded: the order the SAML redirect binding uses for a GET.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the final deflate block before
        // toByteArray reads it.
        try (var out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(REQUEST.getBytes(StandardCharsets.UTF_8));
        }
        String query = "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8)
                + "&RelayState=rs";

        // GET carries the request in the query string, so the body is empty.
        FullProxyResponse response = handle(HttpMethod.GET, "/saml/idp/org1/cfg1?" + query, "");

        Matcher form = FORM.matcher(response.content());
        assertTrue(form.find(), response.content());
        assertEquals(IDP_SSO, form.group(1));
        assertTrue(response.content().contains("name=\"RelayState\" value=\"rs\""), response.content());
        Element request = SamlDocument.create(form.group(2), false).document().getDocumentElement();
        assertEquals("AuthnRequest", request.getLocalName());
        // The forwarded request names the proxy's ACS URL instead of the app's.
        assertEquals(SamlFixtures.IDP_ACS, request.getAttribute("AssertionConsumerServiceURL"));
    }

    @Test
    void signedAuthnRequestIsCheckedWithTheSpCertificate() throws Exception {
        Credential sp = Credential.create();
        // Signed with the SP's own key using the signer the proxy uses for Responses. For the POST
        // binding it is sent base64 without deflating.
        String signed = new SignerSamlXml(sp.key(), sp.cert()).signResponse(SamlFixtures.base64(REQUEST));
        String body = "SAMLRequest=" + URLEncoder.encode(signed, StandardCharsets.UTF_8) + "&RelayState=rs";

        // First the controller returns the signer's certificate, so the signature verifies and the
        // request is forwarded.
        spCert = sp.cert();
        Matcher form = FORM.matcher(handle(HttpMethod.POST, "/saml/idp/org1/cfg1", body).content());
        assertTrue(form.find());
        // The request forwarded to the IdP carries no signature, so the SP's signature is not
        // passed on.
        assertTrue(SamlDocument.create(form.group(2), false).isNotSigned());

        // Then an unrelated certificate: the same body must now be refused with 400 and a
        // plain-text message.
        spCert = Credential.create().cert();
        FullProxyResponse refused = handle(HttpMethod.POST, "/saml/idp/org1/cfg1", body);
        assertEquals(HttpResponseStatus.BAD_REQUEST, refused.response().status());
        assertEquals("SAML Request invalid", refused.content());
    }

    private FullProxyResponse handle(HttpMethod method, String uri, String body) {
        // Asserts the URI matches the route, so a wrong test URI fails here rather than inside the
        // handler.
        assertTrue(route.matches(uri));
        FullHttpRequest http = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
                Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        FullProxyRequest request = new FullProxyRequest(ProxyRequest.builder().request(http).uri(uri).build(), http);
        FullProxyResponse response = new FullProxyResponse(null);
        // The handler writes its status and content into the response object that handle()
        // returns.
        route.handler().handleRoute(request, response, route.params());
        return response;
    }
}
