/*
 * Turns an incoming Netty HTTP request into a ProxyRequest, then builds the TransactionData that
 * describes it for auditing, and handles the response-side hooks of the same transaction.
 * createProxyRequest picks the client address, the upstream host and path, and whether the request
 * is a route or proxy request. createTransactionData then fills defaults and request facts, plus,
 * for non-route requests, session, geolocation and app details read from the global and org
 * cookies. If the client IP differs from the one in the global cookie, a re-geolocated cookie is
 * stored and flagged so that setGlobalCookie later emits it as Set-Cookie. responseSent hands the
 * finished data to the audit logger.
 */
package com.zoho.log360.casb.crps.strategies.request;

import com.zoho.log360.casb.crps.ata.webroot.domain.DomainAppMapper;
import com.zoho.log360.casb.crps.ata.webroot.domain.DomainInfo;
import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.entities.GlobalCookie;
import com.zoho.log360.casb.crps.entities.RequestOccurrence;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.entities.UserSession;
import com.zoho.log360.casb.crps.entities.serializers.GlobalCookieSerializer;
import com.zoho.log360.casb.crps.entities.serializers.OrgCookieSerializer;
import com.zoho.log360.casb.crps.geolocator.GeoLocator;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.http.QSDecoder;
import com.zoho.log360.casb.crps.logger.audit.AuditLogger;
import com.zoho.log360.casb.crps.modifiers.url.DeProxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.RequestType;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;
import com.zoho.log360.casb.crps.routes.handlers.parser.UserAgentParser;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.util.AsciiString;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ua_parser.Client;

public class ProxyTransactionStrategy implements TransactionStrategy {

    private static final Logger log = LoggerFactory.getLogger(ProxyTransactionStrategy.class);
    /**
     * In nimbus mode the upstream host is read from X-Forwarded-Host instead of Host; the mode is
     * read once when the class loads, so a later change to the setting is not seen here.
     */
    private static final AsciiString HOST_HEADER_NAME = ServerProps.props().nimbusMode() ? ExtendedHttpHeaderNames.X_FORWARDED_HOST : HttpHeaderNames.HOST;
    private static final String SCHEME_DELIMITER = "://";

    private final AuditLogger auditLogger;
    private final GlobalCookieSerializer globalCookieSerializer;
    private final OrgCookieSerializer orgCookieSerializer;
    private final GeoLocator geoLocator;

    @Override
    public ProxyRequest createProxyRequest(final HttpRequest httpRequest, final ChannelHandlerContext ctx, final boolean isHttps) {
        final String hostHeader = httpRequest.headers().get(HOST_HEADER_NAME);
        final String path = httpRequest.uri();
        // The upstream URL is always rebuilt with the https scheme.
        final HttpScheme scheme = HttpScheme.HTTPS;
        final String xForwardedFor = httpRequest.headers().get(ExtendedHttpHeaderNames.X_FORWARDED_FOR);

        String clientAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
        if (ServerProps.props().nimbusMode() && Objects.nonNull(xForwardedFor)) {
            final String[] clientIPList = xForwardedFor.split(",");
            clientAddress = clientIPList[clientIPList.length - 1].trim();
        }

        final String proxyDomain = ServerProps.props().nimbusMode() ? ServerProps.props().nimbusDomain()
            : ServerProps.props().proxyDomain();

        final ProxyRequest.ProxyRequestBuilder requestBuilder = ProxyRequest.builder()
            .request(httpRequest)
            .proxyDomain(proxyDomain)
            .clientAddr(clientAddress);

        RequestType requestType;
        HostAndPath hostAndPath;
        String sessionId = null;

        QSDecoder qsDecoder = new QSDecoder(httpRequest.uri());

        // The checks run in this order, so a URI containing zrpOriginalDomain anywhere is resolved
        // as a WebSocket-style proxy request from the plain Host header before the route test;
        // route requests keep the host header and path unchanged and get no session id.
        if (httpRequest.uri().contains("zrpOriginalDomain")) {
            requestType = RequestType.PROXY;
            hostAndPath = hostAndPathForWss(httpRequest.headers().get(HttpHeaderNames.HOST), path, scheme);
        } else if (isRouteRequest(httpRequest.uri(), hostHeader)) {
            requestType = RequestType.ROUTE;
            hostAndPath = hostAndPathForRoute(hostHeader, path);

        } else {
            requestType = RequestType.PROXY;
            hostAndPath = hostAndPathForProxy(hostHeader, path, scheme);

            // Ordinary proxy requests take their session id from the zrpSessionId query parameter,
            // falling back to a fixed literal when it is absent; the other two branches leave it
            // null.
            sessionId = qsDecoder.param("zrpSessionId").orElse("12345");

        }

        ProxyRequest proxyRequest = requestBuilder
            .hostName(hostAndPath.hostName())
            .uri(hostAndPath.path())
            .type(requestType)
            .sessionId(sessionId)
            .build();

        // zrpSource is read from the original URI in every branch, so it is null unless the client
        // sent it.
        proxyRequest.requestOrigin = qsDecoder.param("zrpSource").orElse(null);

        return proxyRequest;
    }

    @Override
    public TransactionData createTransactionData(final ProxyRequest proxyRequest, final ChannelHandlerContext ctx) {
        // Defaults are set first, then the channel id, then request and session details add to or
        // overwrite them.
        var transactionData = initializeTransactionData(proxyRequest.sessionId());
        transactionData.channelId(ctx.channel().id().toString());
        buildTransactionData(transactionData, proxyRequest);
        return transactionData;
    }

    /**
     * Starts every transaction as authorised, not banned, not blocked and with status 200, and
     * stamps this server's fixed host name, host type and source labels; later steps may change
     * these.
     */
    private TransactionData initializeTransactionData(String sessionId) {
        return TransactionData.builder()
            .sessionId(sessionId)
            .isAuthorised(1)
            .isBanned(0L)
            .blocked(String.valueOf(Boolean.FALSE))
            .hostname(HOST_MACHINE)
            .hostType(HOST_TYPE)
            .source(HOST_MACHINE)
            .statusCode(HttpResponseStatus.OK.code())
            .build();
    }
    private void buildTransactionData(TransactionData transactionData, ProxyRequest proxyRequest) {
        Client uaClient = UserAgentParser.getUAClient(proxyRequest);

        transactionData.userAgent(UserAgentParser.extractUserAgent(proxyRequest));
        transactionData.deviceType(uaClient.os.family);
        // Keeps only the first word of the lower-cased browser family, e.g. "Foo Bar" becomes
        // "foo".
        transactionData.reqUserAgent(uaClient.userAgent.family.toLowerCase().split(" ")[0]); //lowercase is being sent
        transactionData.clientIP(proxyRequest.clientAddr());
        transactionData.requestUri(proxyRequest.request().uri());
        transactionData.requestProtocolVersion(proxyRequest.request().protocolVersion().protocolName());
        transactionData.httpMethod(proxyRequest.request().method().toString());
        transactionData.protocol(proxyRequest.request().protocolVersion().protocolName());
        transactionData.requestContentRange(proxyRequest.request().headers().get(HttpHeaderNames.CONTENT_RANGE));
        transactionData.requestHost(proxyRequest.request().headers().get(HttpHeaderNames.HOST));

        transactionData.connectUri(getConnectURI(proxyRequest));
        // Route requests carry no session, so cookie-based session and app details are gathered
        // only for proxy requests.
        if (proxyRequest.type() != RequestType.ROUTE) {
            buildSessionContentLog(proxyRequest, transactionData);
        }

        // This runs after the cookies were read above. When ZRP_REMOVE_CREDENTIALS parses as true
        // (case-insensitive "true"), the Cookie header and that marker header are both removed
        // from the request.
        if (Objects.nonNull(proxyRequest.header(ExtendedHttpHeaderNames.ZRP_REMOVE_CREDENTIALS)) && Boolean.parseBoolean(proxyRequest.header(ExtendedHttpHeaderNames.ZRP_REMOVE_CREDENTIALS))) {
            proxyRequest.request().headers().remove(HttpHeaderNames.COOKIE);
            proxyRequest.request().headers().remove(ExtendedHttpHeaderNames.ZRP_REMOVE_CREDENTIALS);
        }
    }

    /**
     * Records a target only for CONNECT requests, whose URI is the host and port to tunnel to;
     * every other method gets null.
     */
    private String getConnectURI(final ProxyRequest proxyRequest) {
        if (proxyRequest.request().method().toString().equalsIgnoreCase("connect")) {
            return proxyRequest.request().uri();
        } else {
            return null;
        }
    }

    /**
     * Each lookup here throws when data is missing: no parsable global cookie, no org cookie, or
     * no session in the global cookie whose id matches the request's. Such an exception, or one
     * from the later lookups, is caught below and only marks the transaction to skip audit,
     * leaving any fields that were already set.
     */
    private void buildSessionContentLog(ProxyRequest proxyRequest, TransactionData transactionData) {
        try {

            var globalCookie = globalCookieSerializer.deserialize(proxyRequest.header(HttpHeaderNames.COOKIE))
                .orElseThrow();

            final var orgCookie = orgCookieSerializer.extractCookie(proxyRequest.header(HttpHeaderNames.COOKIE))
                .orElseThrow();

            SessionIdentity sessionIdentity = globalCookie.sessions().stream()
                .filter(userSession -> proxyRequest.sessionId().equals(userSession.sessionId().toString()))
                .findFirst()
                .orElseThrow()
                .sessionIdentity();

            // When the client's IP no longer matches the one stored in the global cookie, the
            // cookie is rebuilt with fresh geolocation for the new IP and flagged as modified.
            if (!globalCookie.geoLocation().ipAddr().equals(proxyRequest.clientAddr())) {
                globalCookie = updateGlobalCookie(globalCookie, proxyRequest.clientAddr(), transactionData);
            }

            transactionData.isATAEnabled(sessionIdentity.isATAEnabled());
            // Sets skipAudit from whether the session id is null, overriding the value from any
            // earlier step.
            transactionData.skipAudit(Objects.isNull(proxyRequest.sessionId()));
            transactionData.globalCookie(globalCookie);
            transactionData.orgCookie(orgCookie);
            transactionData.location(globalCookie.geoLocation().location().toLowerCase());
            transactionData.time(RequestOccurrence.getDateTimeInMillis(globalCookie.geoLocation().timezone()));
            transactionData.sessionIdentity(sessionIdentity);
            // The session's service provider becomes the request's app name, and the upstream host
            // is kept as wsHost for the domain lookup below.
            proxyRequest.appName(sessionIdentity.serviceProvider());
            transactionData.wsHost(proxyRequest.hostName());

            String appName = sessionIdentity.appName();

            // Looks up the application info by host and the session's app name. The primary
            // category is the first comma-separated entry, e.g. "a,b" gives "a", and it fills both
            // the app and the URL category.
            DomainInfo domainInfo = DomainAppMapper.optGetChildApplicationInfo(transactionData.wsHost(), appName, "-");
            transactionData.appReputation(domainInfo.getAppReputation());
            transactionData.appCategories(domainInfo.getCategory());
            String primaryCategory = domainInfo.getCategory().split(",")[0];
            transactionData.appPrimaryCategory(primaryCategory);
            transactionData.urlCategory(primaryCategory);

            transactionData.ipReputation(globalCookie.geoLocation().ipAddrRep());
            transactionData.ipCategories(globalCookie.geoLocation().ipCategories());

            transactionData.applicationName(sessionIdentity.displayName());
            transactionData.cloud_app(domainInfo.getAppName());

            transactionData.clientHostName(sessionIdentity.actor());

            transactionData.hostId(sessionIdentity.hostId());
            transactionData.zlOrgId(sessionIdentity.zlOrgId());
            transactionData.l3cZaaid(sessionIdentity.orgId());
            transactionData.instanceId(sessionIdentity.instanceId());

        } catch (Exception e) {
            // requests without complete session information are not audited
            transactionData.skipAudit(true);
        }
    }

    /**
     * Takes the session list from the old cookie before replacing it, then copies each session
     * into a new cookie built from a fresh geolocation of clientAddr, so the sessions survive
     * while the location data changes. isCookieModified is set so that setGlobalCookie writes the
     * new cookie out.
     */
    private GlobalCookie updateGlobalCookie(
        GlobalCookie globalCookie,
        String clientAddr,
        TransactionData transactionData
    ) {
        final var sessions = globalCookie.sessions();
        globalCookie = new GlobalCookie(geoLocator.geoLocation(clientAddr));
        for (UserSession session : sessions) {
            globalCookie.sessions().add(session);
        }

        transactionData.isCookieModified(true);

        return globalCookie;
    }

    @Override
    public void responseReceived(ProxyResponse proxyResponse) {
        final HttpResponse httpResponse = proxyResponse.response();
        final TransactionData transactionData = proxyResponse.ctx().transactionData();

        final HttpHeaders headers = httpResponse.headers();
        if (Objects.isNull(transactionData.setCookie())) return;
        if (Objects.isNull(proxyResponse.header(HttpHeaderNames.SET_COOKIE))) {
            headers.set(HttpHeaderNames.SET_COOKIE, transactionData.setCookie());
        } else {
            headers.add(HttpHeaderNames.SET_COOKIE, transactionData.setCookie());
        }
    }
    /**
     * Stores the upload and download byte counts on the transaction so the audit record can read
     * them.
     */
    @Override public void bandwidthCaptured(TransactionData transactionData, long uploadBytes, long downloadBytes) {
        transactionData.traffic(new TransactionData.Traffic(uploadBytes, downloadBytes));
    }

    /**
     * Hands the completed transaction data to the audit logger.
     */
    @Override public void responseSent(TransactionData transactionData) {
        auditLogger.auditRequest(transactionData);
    }

    @SneakyThrows
    @Override public void setGlobalCookie(TransactionData transactionData, ProxyResponse proxyResponse) {
        if (transactionData.isCookieModified()) {
            String globalCookie = globalCookieSerializer.serialize(transactionData.globalCookie());
            proxyResponse.headerAdd(HttpHeaderNames.SET_COOKIE, globalCookie);
        }
    }

    /**
     * A request is a route request when its URI is exactly /_app/health in any letter case, or
     * when the host header starts with rpadmin; with no host header, only the health check
     * qualifies.
     */
    private static boolean isRouteRequest(final String uri, final String hostHeader) {
        return uri.equalsIgnoreCase("/_app/health") || (Objects.nonNull(hostHeader) && hostHeader.startsWith("rpadmin"));
    }

    private static HostAndPath hostAndPathForRoute(String hostHeader, String path) {
        return new HostAndPath(hostHeader, path);
    }

    /**
     * Builds an https URL from the plain Host header and path, de-proxifies it as a WebSocket URL,
     * and splits it into the upstream host and the raw path plus query. Characters that URI.create
     * rejects ([ ] { } | \ ") are swapped for word tokens before parsing and restored afterwards,
     * e.g. /a[1] parses as /aopensq1closesq and comes back as /a[1].
     */
    private HostAndPath hostAndPathForWss(String hostHeader, String path, HttpScheme scheme) {
        String originalUrl = scheme + SCHEME_DELIMITER + hostHeader + path;
        URI proxyUrl = URI.create(
            new DeProxifier(ProxifyType.URL).deProxifyWss(originalUrl)
                .replace("[", "opensq").replace("]", "closesq")
                .replace("{", "openfl").replace("}", "closefl")
                .replace("|", "pipesym").replace("\\", "bkslash")
                .replace("\"", "dquote")
        );
        String queryString = Objects.nonNull(proxyUrl.getRawQuery()) ? "?" + proxyUrl.getRawQuery() : "";

        String hostName = proxyUrl.getHost();
        String uri = proxyUrl.getRawPath() + queryString;
        return new HostAndPath(hostName,
            uri.replace("opensq", "[").replace("closesq", "]")
                .replace("openfl", "{").replace("closefl", "}")
                .replace("pipesym", "|").replace("bkslash", "\\")
                .replace("dquote", "\"")
        );
    }

    /**
     * Uses the same parse-and-restore steps as hostAndPathForWss, but with the ordinary deProxify
     * and the host taken from HOST_HEADER_NAME; a URI with no query yields a path without a
     * trailing question mark.
     */
    private static HostAndPath hostAndPathForProxy(final String hostHeader, final String path, final HttpScheme scheme) {
        String originalUrl = scheme + SCHEME_DELIMITER + hostHeader + path;
        URI proxyUrl = URI.create(
            new DeProxifier(ProxifyType.URL).deProxify(originalUrl)
                .replace("[", "opensq").replace("]", "closesq")
                .replace("{", "openfl").replace("}", "closefl")
                .replace("|", "pipesym").replace("\\", "bkslash")
                .replace("\"", "dquote")
        );
        String queryString = Objects.nonNull(proxyUrl.getRawQuery()) ? "?" + proxyUrl.getRawQuery() : "";

        String hostName = proxyUrl.getHost();
        String uri = proxyUrl.getRawPath() + queryString;
        return new HostAndPath(hostName,
            uri.replace("opensq", "[").replace("closesq", "]")
                .replace("openfl", "{").replace("closefl", "}")
                .replace("pipesym", "|").replace("bkslash", "\\")
                .replace("dquote", "\"")
        );
    }

    protected ProxyTransactionStrategy(
        final AuditLogger auditLogger,
        final GlobalCookieSerializer globalCookieSerializer,
        final OrgCookieSerializer orgCookieSerializer,
        final GeoLocator geoLocator
    ) {
        this.auditLogger = auditLogger;
        this.globalCookieSerializer = globalCookieSerializer;
        this.orgCookieSerializer = orgCookieSerializer;
        this.geoLocator = geoLocator;
    }

    /**
     * These are fixed labels written into each transaction's hostname, hostType and source fields.
     */
    private static final String HOST_MACHINE = "Reverse proxy server";
    private static final String HOST_TYPE = "gateway server";

    private final static Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

    /**
     * Holds the upstream host name and the path with query that the ProxyRequest is built from.
     */
    private record HostAndPath(String hostName, String path){}

}
