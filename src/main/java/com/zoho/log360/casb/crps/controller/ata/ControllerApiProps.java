/*
 * Holds the query-parameter names, the authorization header parts and a status mapping used when
 * calling the threat-feed API. TAController builds its request URIs and headers from these.
 */
package com.zoho.log360.casb.crps.controller.ata;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.Map;

public class ControllerApiProps {

    public enum QueryParam {
        VERSION         ("Version"),
        FEED_TYPE       ("FeedType"),
        PART_NUMBER     ("PartNumber"),
        /**
         * The outer query parameter; its value is a JSON object built from VERSION, FEED_TYPE,
         * PART_NUMBER or FILE_NAME.
         */
        PARAMETERS      ("PARAMETERS"),
        FILE_NAME       ("FileName"),
        AUTHORIZATION   ("Authorization"),
        /**
         * Unlike the others, this is added directly as its own query parameter.
         */
        REFRESH_TOKEN   ("refToken");
        
        private final String paramName;
        QueryParam(final String paramName) {
            this.paramName = paramName;
        }
        public String paramName() {
            return this.paramName;
        }
    }

    public enum Header {
        AUTH_KEY            ("Authorization"),
        AUTH_VALUE_PREFIX   ("Zoho-oauthtoken");
        
        private final String value;
        Header(final String value) {
            this.value = value;
        }
        public String value() {
            return this.value;
        }
    }

    public final static class StatusCode {

        private final static Map<Integer, HttpResponseStatus> STATUS_MAP = new HashMap<>();

        static {
            STATUS_MAP.put(0, HttpResponseStatus.OK);
            STATUS_MAP.put(7427, HttpResponseStatus.BAD_REQUEST);
        }

        private StatusCode() {} // instantiation is forbidden
        
        /**
         * Parses the status text from a body as an int and looks it up, so 0 gives OK and 7427
         * gives BAD_REQUEST. Any other number gives null, and non-numeric text throws
         * NumberFormatException.
         */
        public static HttpResponseStatus statusOf(String statusInBody) {
            return STATUS_MAP.get(Integer.parseInt(statusInBody));
        }
    }
}
