/*
 * Writes the JSON replies for the log360 routes by setting status, body and JSON content type on
 * the given response in one chained call.
 */
package com.zoho.log360.casb.crps.routes.handlers.log360routes;

import com.zoho.log360.casb.crps.http.ExtendedHttpHeaderValues;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.json.JSONObject;

public final class ResponseHandler {
    public static void handleSuccess(FullProxyResponse proxyResponse, String message) {
        JSONObject response = new JSONObject();
        // Success and error bodies use different status keys ("sSTATUS" and "eSTATUS"), so clients
        // must look for either key rather than one shared field.
        response.put("sSTATUS", "SUCCESS");
        response.put("message", message);
        proxyResponse.status(HttpResponseStatus.OK)
                .content(response.toString())
                .header(HttpHeaderNames.CONTENT_TYPE, ExtendedHttpHeaderValues.APPLICATION_JSON);
    }

    public static void handleError(FullProxyResponse proxyResponse, HttpResponseStatus status, String message) {
        JSONObject response = new JSONObject();
        response.put("eSTATUS", "ERROR");
        // org.json drops a key whose value is null, so an exception without a message yields a
        // body with only the status field.
        response.put("message", message);
        proxyResponse.status(status)
                .content(response.toString())
                .header(HttpHeaderNames.CONTENT_TYPE, ExtendedHttpHeaderValues.APPLICATION_JSON);
    }

}
