/*
 * Handles the login step of the proxy. It takes a SAML document from the request and checks it
 * against the identity provider's certificate. It then runs access policies and, when they allow
 * it, re-addresses and re-signs the document before sending the browser on to the service
 * provider's ACS URL. handleRoute drives the whole flow: it resolves an instance token from a
 * cache with an object-store fallback, loads access data from the controller, and records
 * transaction data on the response context before it validates anything. On an allow result it
 * creates or reuses a session in the global cookie and another in the org cookie, and both cookies
 * go out on whichever redirect is sent.
 */
package com.zoho.log360.casb.crps.routes.handlers.access;

import com.zoho.log360.casb.crps.ata.webroot.domain.DomainAppMapper;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainInfo;
import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.controller.casb.CasbController;
import com.zoho.log360.casb.crps.controller.responses.AccessData;
import com.zoho.log360.casb.crps.controller.responses.ControlPolicies;
import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.entities.GeoLocation;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.OrgCookie;
import com.zoho.log360.casb.crps.entities.OrgSession;
import com.zoho.log360.casb.crps.entities.PolicyInput;
import com.zoho.log360.casb.crps.entities.PolicyType;
import com.zoho.log360.casb.crps.entities.RequestOccurrence;
import com.zoho.log360.casb.crps.entities.SessionId;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.http.exceptions.ErrorPageDetails;
import com.zoho.log360.casb.crps.logger.debug.LogMarkers;
import com.zoho.log360.casb.crps.modifiers.url.Proxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;
import com.zoho.log360.casb.crps.policy.PolicyMatcher;
import com.zoho.log360.casb.crps.policy.PolicyResult;
import com.zoho.log360.casb.crps.proxy.ProxyException;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;
import com.zoho.log360.casb.crps.saml.SamlDocument;
import com.zoho.log360.casb.crps.saml.SamlModifier;
import com.zoho.log360.casb.crps.saml.signer.SignerSamlXml;
import com.zoho.log360.casb.crps.saml.validator.SamlValidator;
import com.zoho.log360.casb.crps.stratus.StratusGetObjectBuilder;
import com.zoho.log360.casb.crps.stratus.StratusProps;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.utils.IOUtils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields hold only the logger setup and the four collaborators passed to the constructor;
 * per-request data lives in locals and in the response context.
 */
public class AccessRHandler implements RouteHandler {

    private static final Logger log = LoggerFactory.getLogger(AccessRHandler.class);

    /**
     * Filled by redirectResponse with the ACS URL, the signed SAML response and the relay state,
     * in that order; the onload handler submits the hidden form, so the browser POSTs the response
     * to the ACS URL without user action.
     */
    private static final String SAML_RESPONSE_REDIRECT_FORM = """
            <html>
                <head></head>
                <body onload="document.getElementById('saml_form').submit()">
                    <form id="saml_form" method="POST" action="%s" style="display: none">
                        <input name="SAMLResponse" value="%s">
                        <input name="RelayState" value="%s">
                    </form>
                </body>
            </html>
            """;

    private final CasbController casbController;
    private final GeoLocator geoLocator;
    private final GlobalCookieSerializer globalCookieSerialization;
    private final OrgCookieSerializer orgCookieSerializer;

    private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");
    /**
     * Read once when the class is initialised; getInstanceToken uses it as the bucket for the
     * instance-token fallback lookup.
     */
    private static final String LOGS_BUCKET = StratusProps.props().logBucket();

    @Override
    @SneakyThrows
    public void handleRoute(FullProxyRequest proxyRequest, FullProxyResponse proxyResponse, Map<String, String> pathParams) {
        // Building the input parses the request up front, so a malformed request fails here before
        // any cache, controller or geolocation call.
        final var accessInput = AccessInput.create(proxyRequest, pathParams);
        final var samlDoc = accessInput.samlDoc();

        // Fetch from memory first
        String instanceToken = getInstanceToken(proxyRequest.uri());
        // Access data depends on the resolved instance token, so the token lookup must come first.
        final var accessData = casbController.accessData(instanceToken, accessInput.configId(), accessInput.nameId());
        // Cache to hypermem
        setInstanceToken(accessData, instanceToken);

        final var accessMetaData = accessData.metaData();
        // The timezone of this location sets both the request occurrence used by policies and the
        // transaction time.
        GeoLocation geoLocation = geoLocator.geoLocation(accessInput.clientAddr());

        RequestOccurrence requestOccurrence = fetchRequestOccurrence(geoLocation.timezone());

        // Transaction data is recorded before validation, so a request rejected by the signature
        // check below still carries org, host, location and app details.
        buildTransactiondata(proxyResponse, accessData, geoLocation);

        // Validation uses the identity provider certificate from the access metadata; a failure
        // ends the request with the access-restricted page and creates no session or cookie.
        if (!validate(samlDoc, accessMetaData.idpCert())) {
            errorResponse(proxyResponse, new IllegalArgumentException("Saml Response invalid"));
            return;
        }

        final var orgId = accessData.identity().orgId();
        // Policies are looked up by the org of the identity, with the same instance token used for
        // the access data.
        final var controlPolicies = casbController.getControlPolicies(orgId, instanceToken);

        final var policyResult = matchPolicies(
                controlPolicies,
                accessPolicyInput(accessData.identity(), accessInput.accessMedium(), requestOccurrence, geoLocation)
        );

        // Policy details are written to the transaction data before the switch, so they are
        // recorded for both the block and the allow branch.
        buildPolicyData(proxyResponse, policyResult);

        // Only BLOCK and ALLOW are handled; any other action leaves the response untouched by this
        // switch.
        switch (policyResult.action()) {
            case BLOCK -> errorResponse(proxyResponse, new RuntimeException("Access blocked"));
            case ALLOW -> {
                final var acsUrl = accessMetaData.acsUrl();
                // The document is re-pointed to the ACS URL and its existing signatures are
                // removed, because a signature over the old Destination and Recipient would no
                // longer match; it is then re-signed with the key and certificate from the access
                // metadata.
                final var modifiedSamlDoc = modify(samlDoc, accessMetaData.acsUrl()).toString();
                final var signedSamlDoc = sign(modifiedSamlDoc, accessMetaData.signingKey(), accessMetaData.signingCert());
                // The left part carries the session id and serialized global cookie; the right
                // part is the user session, whose cache state decides below whether to proxify.
                final var sessionDetails = createSession(accessData.identity(), accessInput, geoLocation);
                final var createdSession = sessionDetails.left;
                final var userSession = sessionDetails.right;

                // The org session is keyed by the same session id as the global session, tying the
                // two cookies together.
                final var createdOrgSession = createOrgSession(accessInput, createdSession.sessionId());
                var allowProxy = accessData.identity().allowProxy();
                // The ACS URL is rewritten through the Proxifier only when the identity allows
                // proxying and the user session has no session cache; otherwise the browser goes
                // straight to the plain ACS URL.
                final var redirectUrl =
                        (allowProxy && isReverseProxySupported(userSession))
                        ? new Proxifier(ProxifyType.URL)
                                    .proxyDomain(proxyRequest.proxyDomain())
                                    .globalCookie(createdSession.cookieEntry())
                                    .orgCookie(createdOrgSession.cookieEntry())
                                    .cdnDomain(accessData.identity().cdnDomain())
                                    .sessionId(createdSession.sessionId().toString())
                                    .application(accessData.identity().serviceProvider())
                                    .proxify(acsUrl)
                        : acsUrl;

                // Microsoft login gets a plain redirect instead of the SAML form post
                if (acsUrl.equals("https://login.microsoftonline.com/")) {
                    // For this one fixed ACS URL the response is a 302 that carries only the
                    // cookies and a Location; the signed SAML document and relay state are not
                    // sent.
                    redirectResponse(proxyResponse, redirectUrl, createdSession.cookieEntry(), createdOrgSession.cookieEntry());
                } else {
                    // Every other ACS URL receives the auto-submitting HTML form carrying the
                    // signed SAML response and the relay state.
                    redirectResponse(proxyResponse, redirectUrl, signedSamlDoc, accessInput.relayState(), createdSession.cookieEntry(), createdOrgSession.cookieEntry());
                }
            }
        }
    }

    /**
     * Stores the token in the cache keyed by org id; a RuntimeException from the cache is only
     * logged, so a cache outage does not fail the login.
     */
    private void setInstanceToken(AccessData accessData, String instanceToken) {
        try {
            HypermemClient.getInstance().set(accessData.identity().orgId(), instanceToken);
        } catch (RuntimeException e) {
            SERVER.warn(LogMarkers.CONSOLE, "Hypermem unavailable, could not cache instanceToken for orgId: {}", accessData.identity().orgId(), e);
        }
    }

    /**
     * Takes the fifth "/" segment of the URI as the lookup key. For a URI of the form /a/b/c/KEY
     * the split gives "", "a", "b", "c", "KEY", so index 4 is KEY; a URI with fewer segments
     * throws ArrayIndexOutOfBoundsException.
     */
    private String getInstanceToken(String uri) throws IOException {
        String[] segments = uri.split("/");
        String uuid = segments[4];
        try {
            // A cache hit returns at once; a miss or a RuntimeException from the cache both fall
            // through to the object store lookup.
            Optional<String> opInsToken = HypermemClient.getInstance().get(uuid, String.class);
            if (opInsToken.isPresent()) {
                return opInsToken.get();
            }
            SERVER.info("Instance Token not found in Hypermem for uuid: {}, fetching from Stratus", uuid);
        } catch (RuntimeException e) {
            SERVER.warn("Hypermem unavailable on get, falling back to Stratus for uuid: {}", uuid, e);
        }

        // Reads the object stored under the same key in the configured bucket and decodes its
        // content as UTF-8 to get the token.
        StratusGetObjectBuilder stratusBuilder = new StratusGetObjectBuilder();
        stratusBuilder.bucketName(LOGS_BUCKET);
        stratusBuilder.key(uuid);
        stratusBuilder.includeMeta(true);
        StratusObject obj = stratusBuilder.execute();
        if (Objects.isNull(obj)) {
            SERVER.error("Critical error instance token not found in Stratus for uuid: {}", uuid);
        }
        String instanceToken = IOUtils.toUtf8String(obj.getContentStream());
        try {
            // Writes the fetched token back to the cache under the same key, so later requests for
            // it can be served from the cache; a failure here is logged and the token is still
            // returned.
            HypermemClient.getInstance().set(uuid, instanceToken);
        } catch (RuntimeException e) {
            SERVER.warn("Hypermem unavailable on set, hot storage not updated for uuid: {}", uuid, e);
        }
        return instanceToken;
    }

    /**
     * True when the user session reports no session cache; handleRoute proxifies the ACS URL only
     * in that case.
     */
    private boolean isReverseProxySupported(UserSession userSession) {
        return !userSession.isSessionCacheAvailable();
    }

    private static RequestOccurrence fetchRequestOccurrence(String userTimeZone) {
        return RequestOccurrence.getRequestOccurrence(userTimeZone);
    }

    /**
     * Records the application and IP reputation data for the advanced threat analytics fields,
     * using the domain info looked up in buildTransactiondata.
     */
    private static void buildATATransactionData(ProxyResponse proxyResponse, DomainInfo domainInfo, GeoLocation geoLocation, Boolean isATAEnabled){
        proxyResponse.ctx().transactionData().isATAEnabled(isATAEnabled);

        final var category = domainInfo.getCategory();
        // The primary category is the text before the first comma: "A,B,C" gives "A", and a value
        // without a comma is used whole; it fills both the app primary category and the URL
        // category.
        final var primaryCategory = category.split(",")[0];

        proxyResponse.ctx().transactionData().appReputation(domainInfo.getAppReputation());
        proxyResponse.ctx().transactionData().appCategories(category);
        proxyResponse.ctx().transactionData().appPrimaryCategory(primaryCategory);
        proxyResponse.ctx().transactionData().urlCategory(primaryCategory);
        proxyResponse.ctx().transactionData().ipReputation(geoLocation.ipAddrRep());
        proxyResponse.ctx().transactionData().ipCategories(geoLocation.ipCategories());
    }

    /**
     * Fills the transaction data from the identity, the ACS URL and the geolocation; handleRoute
     * calls it before validation.
     */
    private static void buildTransactiondata(ProxyResponse proxyResponse, AccessData accessData, GeoLocation geoLocation) {
        proxyResponse.ctx().transactionData().taggedFilter("casb_login");
        proxyResponse.ctx().transactionData().time(RequestOccurrence.getDateTimeInMillis(geoLocation.timezone()));
        // Audit is skipped exactly when the identity does not allow proxying.
        proxyResponse.ctx().transactionData().skipAudit(!accessData.identity().allowProxy());
        proxyResponse.ctx().transactionData().hostId(accessData.identity().hostId());
        proxyResponse.ctx().transactionData().zlOrgId(accessData.identity().zlOrgId());
        proxyResponse.ctx().transactionData().l3cZaaid(accessData.identity().orgId());
        proxyResponse.ctx().transactionData().instanceId(accessData.identity().instanceId());
        proxyResponse.ctx().transactionData().clientHostName(accessData.identity().actor());

        // The host part of the ACS URL serves as the web host and as the lookup key for domain
        // info; an unparsable URL gives an empty string.
        final var wsHost = getDomainName(accessData.metaData().acsUrl());
        proxyResponse.ctx().transactionData().wsHost(wsHost);
        proxyResponse.ctx().transactionData().location(geoLocation.location().toLowerCase());
        proxyResponse.ctx().transactionData().applicationName(accessData.identity().displayName());
        final var vendor = accessData.identity().appName();
        // The child application info is looked up by the ACS host and the identity's app name,
        // with "-" passed as the third argument.
        final var domainInfo = DomainAppMapper.optGetChildApplicationInfo(wsHost, vendor, "-");

        buildATATransactionData(proxyResponse, domainInfo, geoLocation, accessData.identity().isATAEnabled());

        proxyResponse.ctx().transactionData().cloud_app(domainInfo.getAppName());
    }

    /**
     * Builds the validator from the certificate's public key; handleRoute treats a false result as
     * an invalid SAML response.
     */
    private static boolean validate(SamlDocument samlDoc, X509Certificate cert) {
        final var publicKey = cert.getPublicKey();
        final var validator = new SamlValidator(samlDoc, publicKey);
        return validator.validate();
    }

    /**
     * Applies the control policies as access policies to the identity, medium, occurrence and
     * location in the policy input.
     */
    private static PolicyResult matchPolicies(ControlPolicies controlPolicies, PolicyInput policyInput) {
        return new PolicyMatcher(PolicyType.ACCESS_POLICY).applyPolicy(controlPolicies, policyInput);
    }

    /**
     * Stores the policy result text and the blocked flag as the string "true" or "false".
     */
    private static void buildPolicyData(FullProxyResponse proxyResponse, PolicyResult accessPolicyResult) {
        proxyResponse.ctx().transactionData().policy(accessPolicyResult.toString());
        boolean shouldBlock = accessPolicyResult.shouldBlock();
        proxyResponse.ctx().transactionData().blocked(String.valueOf(shouldBlock));
        // Only when blocked are the status code, reason phrase and client failure message added,
        // all taken from the validation-error code so they match what errorResponse sends.
        if(shouldBlock){
            proxyResponse.ctx().transactionData().statusCode(ProxyException.ErrorCode.VALIDATION_ERROR.status().code());
            proxyResponse.ctx().transactionData().statusCodeAsText(ProxyException.ErrorCode.VALIDATION_ERROR.status().reasonPhrase());
            proxyResponse.ctx().transactionData().clientFailureMsg("Request Blocked By Admin. Reason : Blocked by Policy");
        }
    }

    /**
     * Destination and Recipient are both set to the ACS URL, and the signatures are removed so
     * that sign can add a fresh one.
     */
    private static SamlDocument modify(SamlDocument samlDoc, String acsUrl) {
        return new SamlModifier(samlDoc).alterDestination(acsUrl).alterRecipient(acsUrl).removeSignatures().result();
    }

    /**
     * Checked exceptions from signing are rethrown unchecked, so a signing failure ends
     * handleRoute with an exception instead of an error page.
     */
    @SneakyThrows
    private static String sign(String samlDoc, PrivateKey signingKey, X509Certificate signingCert) {
        return new SignerSamlXml(signingKey, signingCert).signResponse(samlDoc);
    }

    /**
     * Reads the global cookie from the request, or starts a new one seeded with the geolocation
     * when the cookie is absent or has no session list. A session whose instance id and actor both
     * match the identity is reused, and the cookie is serialized again unchanged.
     */
    @SneakyThrows
    private ImmutablePair<CreatedSession, UserSession> createSession(SessionIdentity sessionIdentity, AccessInput accessInput, GeoLocation geoLocation) {
        final var globalCookie = globalCookieSerialization.deserialize(accessInput.cookie())
                .filter(cookie -> cookie.sessions() != null)
                .orElseGet(() -> new GlobalCookie(geoLocation));

        if (globalCookie.sessions() != null && !globalCookie.sessions().isEmpty()) {

            for (var s : globalCookie.sessions()) {
                if (s.sessionIdentity().instanceId().equals(sessionIdentity.instanceId()) &&
                        sessionIdentity.actor().equals(s.sessionIdentity().actor())) {
                    return new ImmutablePair<>(
                            new CreatedSession(s.sessionId(), globalCookieSerialization.serialize(globalCookie)),
                            s);
                }
            }
        }

        // The ids already in the cookie are passed to SessionId.newId along with the request for a
        // new id.
        var existingSessionIds = globalCookie.sessions().stream()
                .map(UserSession::sessionId)
                .toList();
        final var sessionId = SessionId.newId(existingSessionIds);

        final var session = new UserSession(
                sessionId,
                sessionIdentity
        );

        // The new session is appended to the cookie's list before serializing, so the returned
        // cookie entry contains every earlier session as well as the new one.
        globalCookie.sessions().add(session);
        final var cookieEntry = globalCookieSerialization.serialize(globalCookie);
        return new ImmutablePair<>(new CreatedSession(sessionId, cookieEntry), session);
    }

    /**
     * Reads the org cookie, or starts an empty one when it is absent or has no session list, and
     * adds an org session for the given id only if none has it yet; a repeated login therefore
     * adds no duplicate entry.
     */
    @SneakyThrows
    private CreatedSession createOrgSession(AccessInput accessInput, SessionId sessionId) {
        OrgCookie orgCookie = orgCookieSerializer.deserialize(accessInput.cookie())
                .filter(cookie -> cookie.sessions() != null)
                .orElseGet(OrgCookie::new);

        if (orgCookie.sessions() == null
                || orgCookie.sessions().isEmpty()
                || orgCookie.sessions().stream().noneMatch(session -> session.sessionId().equals(sessionId))) {
            // Each org session pairs the shared session id with the instance token taken from the
            // access input.
            var session = new OrgSession(sessionId, accessInput.instanceToken());
            orgCookie.sessions().add(session);
        }
        final var cookieEntry = orgCookieSerializer.serialize(orgCookie);
        return new CreatedSession(sessionId, cookieEntry);
    }

    /**
     * Bundles the identity, location, access medium and occurrence into the input that the access
     * policy matcher reads.
     */
    public static PolicyInput accessPolicyInput(
            SessionIdentity identity,
            AccessMedium accessMedium,
            RequestOccurrence requestOccurrence,
            GeoLocation geoLocation
    ) {
        return new PolicyInput(identity, geoLocation, accessMedium, requestOccurrence);
    }

    /**
     * Sends a 302 with both cookies as separate Set-Cookie headers and the target in Location.
     */
    private static void redirectResponse(FullProxyResponse proxyResponse, String redirectUrl, String globalCookie, String orgCookie) {
        proxyResponse.status(HttpResponseStatus.FOUND)
                .headerAdd(HttpHeaderNames.SET_COOKIE, globalCookie)
                .headerAdd(HttpHeaderNames.SET_COOKIE, orgCookie)
                .header(HttpHeaderNames.LOCATION, redirectUrl);
    }

    /**
     * Sends the HTML form as the body with both cookies and a text/html content type; every value
     * placed in the form passes through escapeHtml first.
     */
    private static void redirectResponse(FullProxyResponse proxyResponse,
                                         String redirectUrl, String samlResponse, String relayState,
                                         String globalCookie, String orgCookie) {
        proxyResponse
                .content(SAML_RESPONSE_REDIRECT_FORM.formatted(escapeHtml(redirectUrl), escapeHtml(samlResponse), escapeHtml(relayState)))
                .headerAdd(HttpHeaderNames.SET_COOKIE, globalCookie)
                .headerAdd(HttpHeaderNames.SET_COOKIE, orgCookie)
                .header(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_HTML);
    }

    // Escapes a value for use inside an HTML attribute; the browser decodes it back on form submit
    private static String escapeHtml(String value) {
        // A null value is returned as null, and the %s in the form template then renders it as the
        // text "null".
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. If it came later, the "&" in entities such as "&lt;" would
        // be escaped again, giving "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Logs the cause only at debug level; the client always gets the validation-error status and
     * the access-restricted page, whatever the throwable was.
     */
    private static void errorResponse(FullProxyResponse proxyResponse, Throwable throwable) {
        SERVER.debug("Error in AccessRHandler", throwable);
        proxyResponse.status(ProxyException.ErrorCode.VALIDATION_ERROR.status())
                .errorResponse(ErrorPageDetails.ACCESS_RESTRICTED)
                .header(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_HTML);
    }

    /**
     * Returns the host of the URL, null when the URI has no host part, or an empty string when it
     * cannot be parsed, logging the parse error.
     */
    private static String getDomainName(final String url) {
        try {
            return new URI(url).getHost();
        } catch (URISyntaxException exception) {
            SERVER.error(LogMarkers.CONSOLE, "Exception in AccessRHandler", exception);
            return "";
        }

    }

    /**
     * All four collaborators are stored as given; handleRoute, createSession and createOrgSession
     * use them on every request.
     */
    public AccessRHandler(CasbController casbController, GeoLocator geoLocator, GlobalCookieSerializer globalCookieSerialization, OrgCookieSerializer orgCookieSerializer) {
        this.casbController = casbController;
        this.geoLocator = geoLocator;
        this.globalCookieSerialization = globalCookieSerialization;
        this.orgCookieSerializer = orgCookieSerializer;
    }
}
