/*
 * `TransactionStrategy` decorator that changes only how requests are created. A path that is not
 * an MCP path becomes a `ROUTE` request keyed on the incoming host header. A `/<slug>/mcp` path is
 * resolved through `McpGatewayRegistry` to the gateway's first server, and its Host,
 * Authorization, Origin, Referer and URI are rewritten for that upstream. It then becomes a
 * `PROXY` request carrying an MCP session id. Every other callback is passed to the wrapped
 * strategy unchanged.
 */
package com.zoho.log360.casb.crps.proxy.mcp;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.modifiers.url.DeProxifier;
import com.zoho.log360.casb.crps.modifiers.url.ProxifyType;
import com.zoho.log360.casb.crps.proxy.connection.TransactionData;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.RequestType;
import com.zoho.log360.casb.crps.proxy.mcp.auth.Gateway;
import com.zoho.log360.casb.crps.proxy.mcp.auth.McpGatewayRegistry;
import com.zoho.log360.casb.crps.proxy.strategies.specific.TransactionStrategy;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.AsciiString;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;

public class MCPTransactionStrategy implements TransactionStrategy {

    /**
     * Chosen once at class load: X-Forwarded-Host in nimbus mode, otherwise Host; later property
     * changes do not affect it.
     */
    private static final AsciiString HOST_HEADER_NAME = ServerProps.props().nimbusMode()
            ? ExtendedHttpHeaderNames.X_FORWARDED_HOST : HttpHeaderNames.HOST;
    private static final String MCP_SESSION_HEADER = "Mcp-Session-Id";

    private final TransactionStrategy delegate;

    @Override
    public ProxyRequest createProxyRequest(HttpRequest httpRequest, ChannelHandlerContext ctx, boolean isHttps) {
        String hostHeader = httpRequest.headers().get(HOST_HEADER_NAME);
        // Casts to `InetSocketAddress`, which is the remote address type of TCP channels.
        String clientAddress = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();

        // Non-MCP requests keep their headers and URI exactly as received.
        if (!McpPaths.isMcpPath(httpRequest.uri())) {
            return ProxyRequest.builder()
                    .request(httpRequest)
                    .clientAddr(clientAddress)
                    .hostName(hostHeader)
                    .uri(httpRequest.uri())
                    .type(RequestType.ROUTE)
                    .proxyDomain(ServerProps.props().proxyDomain())
                    .build();
        }

        // The slug lookup uses the same pattern as `isMcpPath`, so it matches here. An unknown
        // slug, or a gateway whose server list is null or empty, throws `IllegalStateException`.
        String slug = McpPaths.slugFrom(httpRequest.uri())
                .orElseThrow(() -> new IllegalStateException("MCP request URI has no parseable slug: " + httpRequest.uri()));
        // Each gateway slug is routed to its first configured upstream server
        Gateway.Server server = McpGatewayRegistry.forSlug(slug)
                .flatMap(g -> (g.servers() != null && !g.servers().isEmpty())
                        ? Optional.of(g.servers().get(0)) : Optional.empty())
                .orElseThrow(() -> new IllegalStateException("No MCP server mapped for slug '" + slug + "'"));

        URI upstreamUri = URI.create(server.upstreamUrl());
        String upstreamPath = pathAndQueryOf(upstreamUri);
        String sessionId = resolveMcpSessionId(httpRequest);
        rewriteHeadersForUpstream(httpRequest, upstreamUri.getHost(), server.token());
        // The client's "/<slug>/mcp" URI is replaced by the upstream path, so the slug never
        // reaches the upstream server.
        httpRequest.setUri(upstreamPath);

        return ProxyRequest.builder()
                .request(httpRequest)
                .clientAddr(clientAddress)
                .hostName(upstreamUri.getHost())
                .uri(upstreamPath)
                .type(RequestType.PROXY)
                .sessionId(sessionId)
                .proxyDomain(ServerProps.props().proxyDomain())
                .build();
    }

    private String pathAndQueryOf(URI upstreamUri) {
        String path = upstreamUri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String query = upstreamUri.getRawQuery();
        return query == null ? path : path + "?" + query;
    }

    private void rewriteHeadersForUpstream(HttpRequest httpRequest, String upstreamHost, String apiToken) {
        HttpHeaders headers = httpRequest.headers();
        // Host is always set to the upstream host, even in nimbus mode where the incoming host was
        // read from X-Forwarded-Host.
        headers.set(HttpHeaderNames.HOST, upstreamHost);
        // The client's own Authorization header is never passed through: it is replaced by the
        // server token, or removed when the token is null or blank.
        if (apiToken != null && !apiToken.isBlank()) {
            headers.set(HttpHeaderNames.AUTHORIZATION, "Bearer " + apiToken);
        } else {
            headers.remove(HttpHeaderNames.AUTHORIZATION);
        }
        String origin = headers.get(HttpHeaders.Names.ORIGIN);
        if (origin != null) {
            headers.set(HttpHeaders.Names.ORIGIN, origin.replace("." + ServerProps.props().proxyDomain(), ""));
        }
        String referer = headers.get(HttpHeaders.Names.REFERER);
        if (referer != null) {
            // Referer is run through a URL-mode `DeProxifier` before going upstream.
            headers.set(HttpHeaders.Names.REFERER, new DeProxifier(ProxifyType.URL).deProxify(referer));
        }
    }

    /**
     * Reuses the client's Mcp-Session-Id when it is present and non-empty. Otherwise it returns a
     * fresh "mcp-" plus random UUID on each call, so two requests without the header never share
     * an id.
     */
    private String resolveMcpSessionId(HttpRequest httpRequest) {
        String mcpSession = httpRequest.headers().get(MCP_SESSION_HEADER);
        if (mcpSession != null && !mcpSession.isEmpty()) {
            return mcpSession;
        }
        return "mcp-" + UUID.randomUUID();
    }

    /**
     * This and the remaining callbacks forward unchanged to the wrapped strategy.
     */
    @Override
    public TransactionData createTransactionData(ProxyRequest proxyRequest, ChannelHandlerContext ctx) {
        return delegate.createTransactionData(proxyRequest, ctx);
    }

    @Override
    public void responseReceived(ProxyResponse proxyResponse) {
        delegate.responseReceived(proxyResponse);
    }

    @Override
    public void bandwidthCaptured(TransactionData transactionData, long uploadBytes, long downloadBytes) {
        delegate.bandwidthCaptured(transactionData, uploadBytes, downloadBytes);
    }

    @Override
    public void responseSent(TransactionData transactionData) {
        delegate.responseSent(transactionData);
    }

    @Override
    public void setGlobalCookie(TransactionData transactionData, ProxyResponse proxyResponse) {
        delegate.setGlobalCookie(transactionData, proxyResponse);
    }

    public MCPTransactionStrategy(TransactionStrategy delegate) {
        this.delegate = delegate;
    }
}
