/*
 * Adapts Microsoft 365 sign-in traffic passing through the proxy. On requests, it strips the proxy
 * domain suffix from redirect_uri and brk_redirect_uri in OAuth token bodies and authorize query
 * strings, and pins the Teams redirect target. It also blocks a /common/login post whose username
 * differs from the session's actor, and resets the Copilot chat hub Origin. On responses,
 * select_account logins and logout URIs become a 302 to the Microsoft sign-in host with cookies
 * cleared. The will-methods and modify-methods use the same URI tests but group them differently,
 * so a caller should consult the will-check first.
 */
package com.zoho.log360.casb.crps.proxy.apphandlers;

import com.zoho.log360.casb.crps.config.props.ServerProps;
import com.zoho.log360.casb.crps.entities.SessionIdentity;
import com.zoho.log360.casb.crps.proxy.connection.ConnectionContext;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.ProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class M365Handler implements AppHandler
{
    @Override
    public boolean willModifyRequestHeaders(ProxyRequest proxyRequest)
    {
        return proxyRequest.uri().contains("/m365Copilot/Chathub") && "m365".equals(proxyRequest.appName);
    }

    @Override
    public boolean willModifyRequestContent(ProxyRequest proxyRequest)
    {
        // && binds tighter than ||, so the m365 app check guards only "/common/login". Oauth2
        // token URIs qualify for any app, and the second test is already covered by the third.
        return proxyRequest.uri().contains("/common/oauth2") ||
                proxyRequest.uri().contains("/oauth2/v2.0/token") ||
                proxyRequest.uri().contains("oauth2/v2.0/token") ||
                proxyRequest.uri().equals("/common/login") && proxyRequest.appName.equals("m365");

    }

    @Override
    public boolean willModifyResponse(ProxyResponse proxyResponse)
    {
        final ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();

        // By precedence, the select_account login case needs only a non-null appName, while the
        // three logout variants also need appName "m365".
        return !Objects.isNull(proxyRequest.appName) &&
                (proxyRequest.uri().contains("/login") &&
                        proxyRequest.uri().contains("prompt=select_account") ||
                        (proxyRequest.uri().contains("/logout.srf") ||
                                proxyRequest.uri().contains("estslogout") ||
                                proxyRequest.uri().contains("oauth2/logout"))
                                && proxyRequest.appName.equals("m365"));

    }

    private static String deProxifyParamValue(final String encoded)
    {
        final String decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8);
        final String deProxified = decoded.replace("." + (ServerProps.props().nimbusMode() ? ServerProps.props().nimbusDomain() : ServerProps.props().proxyDomain()), "");
        return URLEncoder.encode(deProxified, StandardCharsets.UTF_8);
    }

    /*Example: redirect_uri=https%3A%2F%2Fportal.office.com.proxy.example%2F&brk_redirect_uri=&response_type=code&scope=openid
    * Here param is redirect_uri and value is https%3A%2F%2Fportal.office.com.proxy.example%2F
    *
    * Expected: redirect_uri=https%3A%2F%2Fportal.office.com%2F&brk_redirect_uri=&response_type=code&scope=openid*/
    private static String deProxifyRedirectUriParams(final String paramsString)
    {
        // String.split drops trailing empty strings, so a trailing "&" is lost. Parameters other
        // than the two redirect keys are copied byte for byte.
        final String[] params=paramsString.split("&");
        final StringBuilder result=new StringBuilder();
        for(int i=0;i<params.length;i++){
            if (i > 0)
                result.append("&");

            String param=params[i];
            if(param.startsWith("redirect_uri=")||param.startsWith("brk_redirect_uri=")){
                // startsWith already proved an "=" exists. An empty value such as
                // "brk_redirect_uri=" encodes back to empty and stays unchanged.
                int eq=param.indexOf('=');
                String key=param.substring(0,eq);
                String value=param.substring(eq+1);
                result.append(key).append("=").append(deProxifyParamValue(value));
            }else{
                result.append(param);
            }
        }
        return result.toString();
    }
    @Override
    public boolean modifyRequest(ProxyRequest proxyRequest, ConnectionContext connectionCtx)
    {
        //Type: /common/oauth2/v2.0/token/
        if (proxyRequest instanceof FullProxyRequest fullProxyRequest &&
                ((proxyRequest.uri().contains("/common/oauth2") || proxyRequest.uri().contains("oauth2/v2.0/token")) &&
                        proxyRequest.uri().contains("/token")))
        {
            final String originalBody = fullProxyRequest.content();
            // The body is rewritten only when it names a redirect parameter and contains the
            // domain suffix. Otherwise the original bytes pass untouched.
            if((originalBody.contains("redirect_uri=")||originalBody.contains("brk_redirect_uri="))&&
                    originalBody.contains("."+(ServerProps.props().nimbusMode()?ServerProps.props().nimbusDomain():ServerProps.props().proxyDomain())))
            {
                final String newBody = deProxifyRedirectUriParams(originalBody);
                final byte[] newBodyBytes = newBody.getBytes(StandardCharsets.UTF_8);
                //Copy the new body into the ByteBuf
                fullProxyRequest.request().content().clear().writeBytes(newBodyBytes);
                fullProxyRequest.request().headers().set(HttpHeaderNames.CONTENT_LENGTH, newBodyBytes.length);
            }
        }

        //Type: /common/Login/
        if (proxyRequest instanceof FullProxyRequest fullProxyRequest && (fullProxyRequest.uri().equals("/common/login") && proxyRequest.appName.equals("m365")))
        {
            String m365Username=null;
            final String[] loginDetails = URLDecoder.decode(fullProxyRequest.content(), StandardCharsets.UTF_8).split("&");
            for (String detail : loginDetails)
            {
                if (detail.contains("login="))
                {
                    //index 0 contains login
                    //index 1 contains username
                    m365Username = detail.split("=", 2)[1];
                    break;
                }
            }

            final SessionIdentity sessionIdentity = proxyRequest.ctx().transactionData().sessionIdentity();

            // If no login field is found, m365Username stays null and equalsIgnoreCase returns
            // false, so a post without a username is also rejected.
            if (!sessionIdentity.actor().equalsIgnoreCase(m365Username))
            {
                final FullProxyResponse errorResponse = new FullProxyResponse(fullProxyRequest.ctx());
                errorResponse.content("<html><head><script>alert('The given username does not match the logged-in username. Please try again');history.back()</script></head></html>");
                // The error page is written straight to the client channel, and returning true
                // tells the caller the request has been answered.
                connectionCtx.fChannel().writeDirect(errorResponse);

                return true;
            }
        }

        //example: /common/oauth2/authorize?brk_suppress_sso=1&client-request-id=57463080-0e33-1000-8efd-eb98283120b3&x-client-SKU=ID_NET472&x-client-ver=6.23.1.0
        if (proxyRequest.uri().contains("/common/oauth2") || proxyRequest.uri().contains("oauth2/v2.0"))
        {
            // Applies to any app. The limit of 2 keeps any later "?" inside the query. The URI is
            // always reset, and an empty query, as in "path?", leaves only the path.
            final String uri=proxyRequest.uri();
            final String[] parts=uri.split("\\?",2);
            final String path=parts[0];
            String query= parts.length>1?parts[1]:"";
            if(query.contains("."+proxyRequest.proxyDomain())){
                query=deProxifyRedirectUriParams(query);
            }else{
                final String [] params=query.split("&");
                final StringBuilder newQuery=new StringBuilder();
                for(int i=0;i<params.length;i++){
                    if(i>0) newQuery.append("&");
                    String param=params[i];
                    // Any Teams redirect_uri is replaced with the fixed authv2 target, whatever
                    // path it had.
                    if (param.startsWith("redirect_uri=https%3A%2F%2Fteams.microsoft.com")){
                        param="redirect_uri=https%3A%2F%2Fteams.microsoft.com%2Fv2%2Fauthv2";
                    }
                    newQuery.append(param);
                }
                query=newQuery.toString();
            }
            String newUri;
            if(!query.isEmpty())
                newUri=path+"?"+query;
            else
                newUri=path;
            proxyRequest.request().setUri(newUri);
        }


        if (proxyRequest.uri().contains("/m365Copilot/Chathub") && proxyRequest.appName.equals("m365"))
        {
            final HttpRequest httpRequest = proxyRequest.request();

            if (httpRequest.headers().contains(HttpHeaderNames.ORIGIN))
            {
                final String origin = httpRequest.headers().get(HttpHeaderNames.ORIGIN);

                // Origin is rewritten only when present and naming the substrate host. Other
                // origins pass unchanged.
                if (origin.contains("substrate.office.com"))
                    httpRequest.headers().set(HttpHeaderNames.ORIGIN, "https://m365.cloud.microsoft");
            }
        }

        // Reached on every path except the username mismatch, so the request continues upstream.
        return false;
    }

    @Override
    public void modifyResponse(ProxyResponse proxyResponse, ConnectionContext connectionCtx)
    {
        final ProxyRequest proxyRequest = proxyResponse.ctx().proxyRequest();
        final HttpHeaders responseHeaders = proxyResponse.response().headers();

        // Grouping differs from willModifyResponse: here the m365 check applies only to the
        // select_account login, while the logout URIs match regardless of appName.
        if ((proxyRequest.appName.equals("m365") &&
                proxyRequest.uri().contains("/login") &&
                proxyRequest.uri().contains("prompt=select_account")) ||
                proxyRequest.uri().contains("/logout.srf") ||
                proxyRequest.uri().contains("estslogout") || proxyRequest.uri().contains("oauth2/logout"))
        {
            // Only the status, Location and Clear-Site-Data headers change; the upstream body is
            // left as is.
            responseHeaders.set("Clear-Site-Data", "\"cookies\"");

            proxyResponse.status(HttpResponseStatus.FOUND);
            proxyResponse.header(HttpHeaderNames.LOCATION, "https://login.microsoftonline.com");
        }
    }
}
