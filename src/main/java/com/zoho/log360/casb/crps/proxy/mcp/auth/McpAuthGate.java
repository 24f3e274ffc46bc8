package com.zoho.log360.casb.crps.proxy.mcp.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.log360.casb.crps.controller.mcp.SecureAIControllerProps;
import com.zoho.log360.casb.crps.proxy.mcp.McpPaths;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditAttrs;
import com.zoho.log360.casb.crps.proxy.mcp.audit.McpAuditEvent;
import com.zoho.log360.casb.crps.proxy.mcp.auth.IdpRegistry.IdpConfig;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-gateway authorization for the MCP proxy.
 *
 * <ol>
 *   <li>Resolve the slug from the request path.</li>
 *   <li>Look up the gateway and its IdP from {@link McpGatewayRegistry}.</li>
 *   <li>Validate the bearer with {@link TokenValidator}.</li>
 *   <li>Unless the gateway allows all principals, match the subject from the
 *       gateway's principal claim against its USER principals.</li>
 * </ol>
 *
 * <p>Intercepts {@code GET /.well-known/oauth-protected-resource} so the MCP
 * Authorization Spec's discovery flow works: on unauthorized we emit
 * {@code WWW-Authenticate: Bearer
 * resource_metadata="https://<host>/.well-known/oauth-protected-resource<path>"},
 * the client fetches that PRM document, reads the IdP's
 * {@code authorization_servers} list and obtains tokens from it. We then
 * validate those tokens on every MCP request.
 */
public class McpAuthGate extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(McpAuthGate.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    /** True when the current request was rejected; the gate drops its body chunks silently. */
    private boolean reject;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof HttpRequest req) {
            // This is reset on every new request so a rejection never carries over into the next
            // one.
            reject = false;
            // The audit is filled in before any rejection, so PRM and 401 requests still record
            // token details.
            recordPrincipalOnAudit(ctx, req);

            if (isProtectedResourceMetadata(req)) {
                writeProtectedResourceMetadata(ctx, req);
                // After a direct reply, the request's remaining body chunks must be released here
                // instead of passed downstream.
                reject = true;
                return;
            }

            // Non-MCP paths pass through without any authorization.
            if (McpPaths.isMcpPath(req.uri()) && !isAuthorized(req)) {
                writeUnauthorized(ctx, req);
                reject = true;
                return;
            }
        }
        // While rejected, every content message is released until the LastHttpContent, which
        // clears the flag.
        if (reject) {
            ReferenceCountUtil.release(msg);
            if (msg instanceof LastHttpContent) reject = false;
            return;
        }
        super.channelRead(ctx, msg);
    }

    private boolean isProtectedResourceMetadata(HttpRequest req) {
        // URI.create throws IllegalArgumentException for a malformed URI, such as one containing a
        // space, and that propagates out of channelRead.
        String path = URI.create(req.uri()).getPath();
        return "/.well-known/oauth-protected-resource".equals(path)
                || path.startsWith("/.well-known/oauth-protected-resource/");
    }

    /**
     * Extract the bearer's claims (if present) and copy them onto the
     * per-channel {@link McpAuditEvent}. Without a bearer the token type is
     * recorded as NONE.
     */
    private void recordPrincipalOnAudit(ChannelHandlerContext ctx, HttpRequest req) {
        McpAuditEvent event = ctx.channel().attr(McpAuditAttrs.PENDING_AUDIT).get();
        if (event == null) return;
        String authHeader = req.headers().get(HttpHeaderNames.AUTHORIZATION);
        // The scheme match on the first 7 characters ignores case, so "bearer x" is accepted.
        // "Basic ..." is recorded as NONE.
        if (authHeader == null || !authHeader.regionMatches(true, 0, "Bearer ", 0, 7)) {
            event.setTokenType(McpAuditEvent.TokenType.NONE);
            return;
        }
        String token = authHeader.substring(7).trim();
        String slug = McpPaths.slugFrom(req.uri()).orElse(null);

        // Extraction runs even for an unknown slug, with a null IdP and claim.
        IdpConfig idp = slug == null ? null
                : McpGatewayRegistry.idpFor(slug).orElse(null);
        Gateway gateway = slug == null ? null
                : McpGatewayRegistry.forSlug(slug).orElse(null);
        String principalClaim = gateway == null ? null : gateway.principalClaim();
        TokenValidator.AuthInfo info = TokenValidator.extract(token, idp, principalClaim);

        switch (info.shape()) {
            case JWT        -> event.setTokenType(McpAuditEvent.TokenType.JWT);
            case OPAQUE     -> event.setTokenType(McpAuditEvent.TokenType.OPAQUE);
            case NONE       -> event.setTokenType(McpAuditEvent.TokenType.NONE);
            default         -> { }
        }
        event.setPrincipalSub(info.sub());
        event.setPrincipalId(info.principalId());
        // The name falls back to sub when the token has no name.
        event.setPrincipalName(info.name() != null ? info.name() : info.sub());
        event.setPrincipalIss(info.iss());
    }

    private boolean isAuthorized(HttpRequest req) {
        String slug = McpPaths.slugFrom(req.uri()).orElse(null);
        if (slug == null) {
            log.warn("MCP request without parseable slug: {}", req.uri());
            return false;
        }
        Optional<Gateway> gatewayOpt = McpGatewayRegistry.forSlug(slug);
        Optional<IdpConfig> idpOpt = McpGatewayRegistry.idpFor(slug);
        // Both are required: a gateway whose idp id is missing from idp-registry.json rejects
        // every request.
        if (gatewayOpt.isEmpty() || idpOpt.isEmpty()) {
            log.warn("No gateway/IDP configured for slug '{}'", slug);
            return false;
        }
        Gateway gateway = gatewayOpt.get();

        String authHeader = req.headers().get(HttpHeaderNames.AUTHORIZATION);
        if (authHeader == null || !authHeader.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return false;
        }
        String token = authHeader.substring(7).trim();
        IdpConfig idp = idpOpt.get();

        // RFC 8707 resource binding: the token is validated against the configured
        // `audience`, or the gateway's MCP resource URL for the request's path when none is set.
        TokenValidator.Validation v = TokenValidator.validate(
                token, idp, resourceId(idp, mcpResourceUrl(req)));
        // An invalid token gets the same 401 as a missing bearer.
        if (!v.valid()) return false;

        // Allow-all skips claim lookup entirely.
        if (gateway.allowAllPrincipals()) return true;
        String subjectId = principalId(v, gateway.principalClaim());
        boolean allowed = gateway.principalAllowed(subjectId);
        if (!allowed) {
            log.warn("Principal '{}' not allowed on gateway '{}' (match claim '{}')",
                    subjectId, slug, gateway.principalClaim());
        }
        return allowed;
    }

    private static String principalId(TokenValidator.Validation v, String claimName) {
        // A missing claim name, absent claim or non-string value gives a null subject, which
        // principalAllowed rejects.
        if (v.claims() == null || claimName == null || claimName.isBlank()) return null;
        try {
            return v.claims().getStringClaim(claimName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The audience (resource indicator) that tokens for THIS gateway must carry,
     * per RFC 8707. Comes from the per-IDP registry ({@link IdpConfig#audience()}).
     * If the IDP config doesn't declare `audience`, falls back to the MCP
     * resource URL of the gateway's own host and the request's path.
     */
    private static String resourceId(IdpConfig idp, String gatewayResourceUrl) {
        // IdpRegistry stores a missing audience as "", which the blank check treats as unset.
        return (idp.audience() != null && !idp.audience().isBlank())
                ? idp.audience() : gatewayResourceUrl;
    }

    /**
     * Public resource URL for the request: {@code https://<host><path>} with a
     * trailing slash removed.
     */
    private String mcpResourceUrl(HttpRequest req) {
        String path = URI.create(req.uri()).getPath();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // The scheme is always https regardless of how the request arrived. The host may carry a
        // port.
        return "https://" + safeHost() + path;
    }

    private void writeUnauthorized(ChannelHandlerContext ctx, HttpRequest req) {
        String resourcePath = URI.create(req.uri()).getPath();
        // The request path is appended so prmSlug can recover the slug when the client fetches
        // this URL.
        String prmUrl = "https://" + safeHost() + "/.well-known/oauth-protected-resource"
                + resourcePath;
        String headerValue = "Bearer resource_metadata=\"" + prmUrl + "\"";

        FullHttpResponse resp = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.UNAUTHORIZED,
                Unpooled.EMPTY_BUFFER);
        resp.headers()
                .set(HttpHeaderNames.WWW_AUTHENTICATE, headerValue)
                .set(HttpHeaderNames.CONTENT_LENGTH, 0)
                .set(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.NO_STORE);
        ctx.writeAndFlush(resp);
        // The request is not forwarded, so this handler releases it.
        ReferenceCountUtil.release(req);
    }

    /**
     * Emit RFC 9728-shaped PRM. Resolves a single authorization server (the
     * issuer) from the gateway's IdP record; 404 when the slug has no IdP.
     */
    private void writeProtectedResourceMetadata(ChannelHandlerContext ctx, HttpRequest req) {
        String slug = prmSlug(req).orElse(null);
        Optional<IdpConfig> idpOpt = slug == null ? Optional.empty() : McpGatewayRegistry.idpFor(slug);
        // Both the base form and an unknown slug get a 404.
        if (idpOpt.isEmpty()) {
            log.warn("PRM request for unknown gateway slug='{}' (uri={})", slug, req.uri());
            FullHttpResponse notFound = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND, Unpooled.EMPTY_BUFFER);
            notFound.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.writeAndFlush(notFound);
            ReferenceCountUtil.release(req);
            return;
        }
        IdpConfig idp = idpOpt.get();

        ObjectNode body = JSON.createObjectNode();
        String resourceUrl = deriveResourceUrl(req);
        body.put("resource", resourceUrl);
        // `authorization_servers` is a list per RFC 9728; we advertise the IdP issuer.
        ArrayNode servers = body.putArray("authorization_servers");
        // The issuer is "" when the registry entry has no issuer.
        servers.add(idp.issuer());
        // Per-IdP scope set from `idp-registry.json`. A `{resource}` placeholder in
        // a scope is replaced with the resource URL this PRM is for.
        ArrayNode scopes = body.putArray("scopes_supported");
        for (String s : idp.scopes()) {
            scopes.add(s.replace("{resource}", resourceUrl));
        }
        ArrayNode methods = body.putArray("bearer_methods_supported");
        methods.add("header");

        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        FullHttpResponse resp = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(payload));
        resp.headers()
                .set(HttpHeaderNames.CONTENT_TYPE, "application/json")
                .set(HttpHeaderNames.CONTENT_LENGTH, payload.length)
                .set(HttpHeaderNames.CACHE_CONTROL, HttpHeaderValues.NO_STORE);
        ctx.writeAndFlush(resp);
        ReferenceCountUtil.release(req);
    }

    private String safeHost() {
        // The gateway's own host from mcp.properties, not the client's Host header, so that a
        // token minted for another resource cannot match by naming that resource's host.
        return SecureAIControllerProps.props().publicHost();
    }

    /**
     * Extract the slug from a PRM request of the form
     * {@code /.well-known/oauth-protected-resource/&lt;resource path&gt;}.
     * The base form without a resource path yields no slug.
     */
    private java.util.Optional<String> prmSlug(HttpRequest req) {
        String path = URI.create(req.uri()).getPath();
        if (!path.startsWith("/.well-known/oauth-protected-resource/")) {
            return java.util.Optional.empty();
        }
        // The leading slash is kept. For example, "/.well-known/oauth-protected-resource/x/y"
        // gives "/x/y".
        String resourcePath = path.substring("/.well-known/oauth-protected-resource".length());
        return McpPaths.slugFrom(resourcePath);
    }

    /**
     * The resource URL advertised in the PRM document: {@code https://<host>}
     * followed by the resource path after the well-known prefix, or just the
     * origin for the base form.
     */
    private String deriveResourceUrl(HttpRequest req) {
        String host = safeHost();
        String path = URI.create(req.uri()).getPath();
        if (path.startsWith("/.well-known/oauth-protected-resource/")) {
            String resourcePath = path.substring("/.well-known/oauth-protected-resource".length());
            return "https://" + host + resourcePath;
        }
        return "https://" + host;
    }
}
