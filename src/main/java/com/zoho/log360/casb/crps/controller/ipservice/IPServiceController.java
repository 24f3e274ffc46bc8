/*
 * Looks up geolocation data for a single IP address from the IP service. getIpInfo adds four query
 * parameters to the configured GET_IP_INFO URL: type=json, the service name, reqparam=1 and the
 * IP. It then sends a GET through ProxyHttpRequest with a bearer JWT from AuthManager and an
 * x-service-name header. The body is decoded into a GeoLocatorResponse and checked by the default
 * validator.
 */
package com.zoho.log360.casb.crps.controller.ipservice;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zoho.log360.casb.crps.config.props.L3CProps;
import com.zoho.log360.casb.crps.controller.ipservice.ControllerApiProps.Endpoint;
import com.zoho.log360.casb.crps.controller.ipservice.ControllerApiProps.Header;
import com.zoho.log360.casb.crps.controller.ipservice.ControllerApiProps.QueryParam;
import com.zoho.log360.casb.crps.geolocator.GeoLocatorResponse;
import com.zoho.log360.casb.crps.http.ApiResponse;
import com.zoho.log360.casb.crps.http.ProxyHttpRequest;
import com.zoho.log360.casb.crps.http.ResponseValidator;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.Objects;

import okhttp3.HttpUrl;

public class IPServiceController {
    private static final ResponseValidator<Object> VALIDATOR = ResponseValidator.defaultValidator();

    private static final String SERVICE_NAME = L3CProps.props().serviceName();

    public GeoLocatorResponse getIpInfo(String ipAddr) {
        String url = Endpoint.GET_IP_INFO.url();

        // HttpUrl.parse returns null for a malformed URL or a non-http(s) scheme, so a bad
        // configured endpoint surfaces here as a NullPointerException. The IP is added as a
        // percent-encoded query value.
        URI uri = Objects.requireNonNull(HttpUrl.parse(url)).newBuilder()
                .addQueryParameter(QueryParam.TYPE.paramName(), "json")
                .addQueryParameter(QueryParam.SERVICE_NAME.paramName(), SERVICE_NAME)
                .addQueryParameter(QueryParam.REQ_PARAM.paramName(), "1")
                .addQueryParameter(QueryParam.IP.paramName(), ipAddr)
                .build()
                .uri();

        ApiResponse<GeoLocatorResponse> response = new ProxyHttpRequest<GeoLocatorResponse>()
                .uri(uri)
                .header(Header.AUTH_KEY.value(), Header.AUTH_VALUE_PREFIX.value() + " " + AuthManager.getJWTToken())
                .header(Header.X_SERVCIE_NAME.value(), SERVICE_NAME)
                .method(HttpMethod.GET)
                .validator(VALIDATOR)
                .responseType(new TypeReference<GeoLocatorResponse>() { })
                .send();

        // Returns the decoded payload as is; whatever the validator accepted, including a null
        // body, passes straight to the caller.
        return response.data();
    }
}
