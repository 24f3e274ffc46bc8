/*
 * Holds the fixed request details for controller calls, namely endpoint URLs, query-parameter
 * names, a JSON body template and the mapping from body status codes to HTTP statuses. The URLs
 * are assembled once from ControllerProps when the class loads. CasbController uses the endpoints,
 * parameters and body, and ControllerResponseValidator uses the status mapping.
 */
package com.zoho.log360.casb.crps.controller.casb;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * An API DSL for Controller Communication.
 */
public class ControllerApiProps {

    /**
     * Hostnames are read once during class initialisation and then concatenated with the endpoint
     * paths in the enum constants below.
     */
    private static final ControllerProps CC_PROPS = ControllerProps.props();

    private static final String L3C_HOSTNAME = CC_PROPS.l3chostname();

    private static final String CP_HOSTNAME = CC_PROPS.cphostname();

    /**
     * Each URL is the host followed by its configured path; LOG_UPLOAD_NOTIFICATION uses the L3C
     * host and all others use the CP host. A host without a scheme makes HttpUrl.parse return null
     * in CasbController.
     */
    public enum Endpoint {
        ACCESS_DATA(CP_HOSTNAME + CC_PROPS.accessDataEndpoint()),
        CONTROL_POLICIES(CP_HOSTNAME + CC_PROPS.controlPoliciesEndpoint()),
        GET_TF_DETAILS(CP_HOSTNAME + CC_PROPS.getTFDetailsEndpoint()),
        GET_SERVICE_PUBLICKEY(CP_HOSTNAME + CC_PROPS.getServicePublicKey()),
        LOG_UPLOAD_NOTIFICATION(L3C_HOSTNAME + CC_PROPS.logUploadNotificationEndpoint()),
        LICENSE_CHECK(CP_HOSTNAME + CC_PROPS.licenseCheckEndpoint());

        private final String url;

        Endpoint(final String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }

    }

    /**
     * An enum holding the query parameters for {@link CasbController}.
     */
    public enum QueryParam {

        /**
         * These values are the literal query-string keys the controller expects.
         */
        API_KEY("encapiKey"),
        ISC_SIGNATURE("iscsignature"),
        CONFIG_ID("CONFIG_IDENTIFIER"),
        ACTOR("ACTOR");

        private final String paramName;

        QueryParam(final String paramName) {
            this.paramName = paramName;
        }

        public String paramName() {
            return paramName;
        }
    }

    /**
     * A JSON template for String.formatted whose two %s placeholders are the bucket name and then
     * the object key.
     */
    public enum Body {
        LOG_UPLOAD_NOTIFICATION(
            """
            {
                "event_type": "OBJECT_CREATED",
                "bucket_name": "%s",
                "object": {
                    "key": "%s"
                }
            }
            """
        );

        private final String value;

        Body(final String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

    }

    /**
     * A mapping from controller status code to HTTP status.
     */
    public static final class StatusCode {

        /**
         * Only 0 maps to OK and 7427 to BAD_REQUEST; every other code yields null, which the
         * validator treats as a server error.
         */
        private static final Map<Integer, HttpResponseStatus> STATUS_MAP = new HashMap<>();

        static {
            STATUS_MAP.put(0, HttpResponseStatus.OK);
            STATUS_MAP.put(7427, HttpResponseStatus.BAD_REQUEST);
        }

        private StatusCode() {
        }

        /**
         * For example, "7427" gives BAD_REQUEST and "5" gives null; a null or non-numeric string
         * makes parseInt throw NumberFormatException.
         */
        public static HttpResponseStatus statusOf(String statusInBody) {
            return STATUS_MAP.get(Integer.parseInt(statusInBody));
        }
    }

}
