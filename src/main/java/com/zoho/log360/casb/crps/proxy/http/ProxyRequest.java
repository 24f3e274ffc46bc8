/*
 * Carries one incoming proxied request together with its routing metadata: client address, target
 * host, URI, app, proxy and CDN domains, session and origin. Lombok generates a builder, fluent
 * accessors and setters for the non-final fields. The copy constructor lets a subclass wrap a
 * different Netty request while keeping this metadata and the transaction context. get maps rule
 * attribute names to request values, and the response status code is read through the attached
 * context.
 */
package com.zoho.log360.casb.crps.proxy.http;

import com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher.RequestKeys;
import com.zoho.log360.casb.crps.proxy.connection.TransactionContext;

import io.netty.handler.codec.http.HttpRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Objects;

@Data
@Builder
@AllArgsConstructor
@ToString
@Accessors(fluent = true)
public class ProxyRequest implements ProxyMessage {

    private final HttpRequest request;
    private final String clientAddr;
    private final RequestType type;
    public final String hostName;
    private final String uri;
    public String appName;
    private final String proxyDomain;
    public String cdnDomain;
    public String sessionId;
    public boolean cdnRequest;
    public String requestOrigin;
    /**
     * Set when each object is built, so a copy made through the copy constructor gets its own,
     * later time instead of the source's.
     */
    private final long timestamp = System.currentTimeMillis();;
    @ToString.Exclude
    private TransactionContext ctx;

    /**
     * The copy shares the same TransactionContext reference as the source request.
     */
    protected ProxyRequest(ProxyRequest proxyRequest,HttpRequest httpRequest) {
        this.request = httpRequest;
        this.clientAddr = proxyRequest.clientAddr();
        this.hostName = proxyRequest.hostName();
        this.uri = proxyRequest.uri();
        this.appName = proxyRequest.appName();
        this.type = proxyRequest.type();
        this.proxyDomain = proxyRequest.proxyDomain();
        this.cdnDomain = proxyRequest.cdnDomain();
        this.sessionId = proxyRequest.sessionId();
		this.requestOrigin = proxyRequest.requestOrigin();
		this.cdnRequest = proxyRequest.cdnRequest;
		this.ctx = proxyRequest.ctx;
		}

    public String header(CharSequence name) {
        return request.headers().get(name);
    }


    /**
     * Names are matched in order, and the specific header branches use startsWith, so
     * "request_headers_content-type_x" still returns content-type. Other "request_headers_" names
     * have the prefix stripped, e.g. "request_headers_user-agent" reads user-agent. Any exception,
     * such as a null ctx for the status code or a null name, is printed and turned into null.
     */
    public Object get(String name) {

        try {
            if ("ws_host".equals(name))
                return hostName;
            else if ("request_uri".equals(name))
                return request.uri();
            else if ("request_method".equals(name))
                return request.method().toString();
            else if ("request_protocolversion".equals(name))
                return request.protocolVersion().toString();
            else if("response_status_code".equals(name))
    			return String.valueOf(ctx.transactionData().statusCode());
            else if(name.startsWith("request_headers_content-type"))
    			return request.headers().get("content-type");
            else if(name.startsWith("request_headers_content-disposition"))
    			return request.headers().get("content-disposition");
            else if(name.startsWith("request_headers_content-range"))
    			return request.headers().get("content-range");
            else if(name.startsWith("request_headers_referer"))
                return request.headers().get("referer");
            else if(name.startsWith("request_headers_"))
    			return request.headers().get(name.replace("request_headers_", RequestKeys.EMPTY_STRING));
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * If the header is absent and defaultValue is also null, requireNonNullElse throws
     * NullPointerException.
     */
    public String headerOr(CharSequence name, String defaultValue) {
        return Objects.requireNonNullElse(request.headers().get(name), defaultValue);
    }

    /**
     * set replaces every existing value for the name.
     */
    public ProxyRequest header(CharSequence name, Object value) {
        request.headers().set(name, value);
        return this;
    }

}
