/*
 * Builds an AccessMedium from the request's user agent with ua_parser: lowercased OS family,
 * lowercased first word of the browser family, and a mobile flag. The X-Forwarded-User-Agent
 * header is preferred over User-Agent.
 */
package com.zoho.log360.casb.crps.routes.handlers.parser;

import com.zoho.log360.casb.crps.entities.AccessMedium;
import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderNames;
import com.zoho.log360.casb.crps.proxy.http.ProxyRequest;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua_parser.Client;
import ua_parser.Parser;

public class UserAgentParser
{
    public static final Parser UA_PARSER;
    
    public static AccessMedium getUserAgentData(final ProxyRequest proxyRequest) {
        final Client client = getUAClient(proxyRequest);
        // Only the first word of the browser family is kept, so "Mobile Safari" becomes "mobile".
        // The mobile flag is tested against the OS family, before lowercasing.
        return new AccessMedium(client.os.family.toLowerCase(), client.userAgent.family.toLowerCase().split(" ")[0], findDevicePlatform(client.os.family));
    }
    
    public static Client getUAClient(final ProxyRequest proxyRequest) {
        // With neither header present, the parser receives "" instead of null.
        return UserAgentParser.UA_PARSER.parse(Objects.requireNonNullElse(extractUserAgent(proxyRequest), ""));
    }
    
    public static String extractUserAgent(final ProxyRequest proxyRequest) {
        return (proxyRequest.header(ExtendedHttpHeaderNames.X_FORWARDED_USER_AGENT) != null) ? proxyRequest.header(ExtendedHttpHeaderNames.X_FORWARDED_USER_AGENT) : proxyRequest.header(HttpHeaderNames.USER_AGENT);
    }
    
    private static int findDevicePlatform(final String device) {
        // Returns 1 when the OS family contains any listed word, case-sensitively: "Android" gives
        // 1 and "Mac OS X" gives 0. The pattern is compiled again on every call.
        final Pattern mobilePattern = Pattern.compile("(Mobile|Android|iOS|Windows Phone)");
        final Matcher mobileMatcher = mobilePattern.matcher(device);
        return mobileMatcher.find() ? 1 : 0;
    }
    
    static {
        // One parser is built when the class loads and is shared by every call.
        UA_PARSER = new Parser();
    }
}
