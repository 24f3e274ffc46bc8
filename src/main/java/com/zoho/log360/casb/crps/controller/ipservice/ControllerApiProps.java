/*
 * Holds the request details for the IP service: the endpoint URL, query parameter names, header
 * names, and a lookup from the numeric status in a response body to an HTTP status. The URL and
 * all other configured values come from ControllerProps and are read once, when the classes load.
 */
package com.zoho.log360.casb.crps.controller.ipservice;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.Map;

public class ControllerApiProps {
    private static final ControllerProps IPSERVICE_PROPS = ControllerProps.props();

    private static final String IPSERVICE_HOSTNAME = IPSERVICE_PROPS.hostname();

    public enum Endpoint {
        /**
         * The URL is the hostname and endpoint path joined with no separator added, so any '/'
         * between them must already be in one of the two properties.
         */
        GET_IP_INFO(IPSERVICE_HOSTNAME + IPSERVICE_PROPS.ipInfoEndpoint());

        private final String url;

        Endpoint(final String url) { this.url = url; }

        public String url() { return this.url; }
    }

    public enum QueryParam {
        TYPE("type"),
        SERVICE_NAME("service_name"),
        REQ_PARAM("reqparam"),
        IP("ip");

        private final String paramName;

        QueryParam(final String paramName) { this.paramName = paramName; }

        public String paramName() { return this.paramName; }
    }

    public enum Header {
        AUTH_KEY("Authorization"),
        /**
         * Holds only the scheme word; callers add the space and the token themselves, giving
         * "Bearer <jwt>".
         */
        AUTH_VALUE_PREFIX("Bearer"),
        X_SERVCIE_NAME("x-service-name");

        private final String value;

        Header(final String value) { this.value = value; }

        public String value() { return this.value; }
    }

    public static final class StatusCode {
        private static final Map<Integer, HttpResponseStatus> STATUS_MAP = new HashMap<>();

        static {
            STATUS_MAP.put(0, HttpResponseStatus.OK);
            STATUS_MAP.put(7427, HttpResponseStatus.BAD_REQUEST);
        }

        private StatusCode() { }

        /**
         * Parses the body's status string as an int and looks it up; "0" gives OK, and a code with
         * no entry gives null. Non-numeric or null input throws NumberFormatException.
         */
        public static HttpResponseStatus statusOf(String statusInBody) {
            return STATUS_MAP.get(Integer.parseInt(statusInBody));
        }
    }
}
