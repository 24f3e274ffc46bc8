/*
 * Rewrites two Dropbox flows, acting on responses only: logout requests, and SAML IdP login
 * responses that redirect to a login page. In both cases the upstream response becomes a 302 to
 * the Dropbox home page with a Clear-Site-Data header for cookies, so the browser drops the
 * proxied site's cookies. willModifyResponse and modifyResponse test the same conditions, so a
 * rewrite happens only where the check said yes. Every request hook declines.
 */
package com.zoho.log360.casb.crps.proxy.apphandlers;

import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

public class DropboxHandler implements AppHandler
{
    @Override
    public boolean willModifyRequestHeaders(ProxyRequest proxyRequest)
    {
        return false;
    }

    @Override
    public boolean willModifyRequestContent(ProxyRequest proxyRequest)
    {
        return false;
    }

    @Override
    public boolean willModifyResponse(ProxyResponse proxyResponse)
    {
        final ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();

        // This is a substring test, so any path or query containing "logout" qualifies, for
        // example "/account/logout" or "?next=logout".
        if (proxyRequest.uri().contains("logout") && proxyRequest.appName.equals("dropbox"))
            return true;

        else if (proxyRequest.uri().contains("saml_idp_login") && containsRedirect(proxyResponse) && proxyRequest.appName.equals("dropbox"))
                return true;

        return  false;
    }

    @Override
    public boolean modifyRequest(ProxyRequest proxyRequest, ConnectionContext connectionCtx)
    {
        return false;
    }

    @Override
    public void modifyResponse(ProxyResponse proxyResponse, ConnectionContext connectionCtx)
    {
        final ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();
        final HttpHeaders responseHeaders = proxyResponse.response().headers();

        if (proxyRequest.uri().contains("logout") && proxyRequest.appName.equals("dropbox"))
        {
            responseHeaders.set("Clear-Site-Data", "\"cookies\"");

            // Status and Location are overwritten, whatever the upstream sent.
            proxyResponse.status(HttpResponseStatus.FOUND);
            proxyResponse.header(HttpHeaderNames.LOCATION, "https://www.dropbox.com/");
            return;
        }
        else if (proxyRequest.uri().contains("saml_idp_login") && containsRedirect(proxyResponse) && proxyRequest.appName.equals("dropbox"))
        {
            responseHeaders.set("Clear-Site-Data", "\"cookies\"");

            proxyResponse.status(HttpResponseStatus.FOUND);
            proxyResponse.header(HttpHeaderNames.LOCATION, "https://www.dropbox.com/");
            return;
        }
    }

    private boolean containsRedirect(ProxyResponse proxyResponse)
    {
        // Compares the status through its string form, which for Netty is code plus reason phrase,
        // so a 302 with a different phrase does not match. The Location must also contain
        // "/login".
        return proxyResponse.response().status().toString().equals("302 Found") && proxyResponse.header(HttpHeaderNames.LOCATION).contains("/login");
    }
}
