/*
 * Holds a presign policy result and splits its access query string into a map, from which the
 * encoded policy and the signature are read. The builder only gathers three strings. All parsing
 * runs in the constructor when build is called.
 */
package com.zoho.stratus.sdk.rest.model.presignedurl;

import java.util.HashMap;
import java.util.Map;

public class PreSignPolicyResponse {

    private final String accessQueryParam;
    private final String signingTime;
    private final String expiration;
    private final Map<String,String> queryParamMap;
    private final String base64Encodedpolicy;
    private final String signature;

    public PreSignPolicyResponse(Builder builder) {
        this.accessQueryParam = builder.accessQueryParam;
        this.signingTime = builder.signingTime;
        this.expiration = builder.expiration;
        queryParamMap = new HashMap<>();
        // accessQueryParam must be set, and every '&'-separated piece must contain '='. Splitting
        // with limit 2 keeps any later '=' in the value: "stsPolicy=ab=&stsSignature=xy" maps
        // stsPolicy to "ab=" and stsSignature to "xy".
        String[] queryParam = accessQueryParam.split("&");
        for(String query: queryParam){
            String[] params = query.split("=", 2);
            // Values are stored as they appear, without URL decoding, and a repeated key keeps its
            // last value.
            queryParamMap.put(params[0], params[1]);
        }

        // Either field is null when its key is absent from the query string.
        base64Encodedpolicy = queryParamMap.get("stsPolicy");
        signature = queryParamMap.get("stsSignature");
    }

    public String getAccessQueryParam() {
        return accessQueryParam;
    }

    public String getSigningTime() {
        return signingTime;
    }

    public String getExpiration() {
        return expiration;
    }

    public Map<String, String> getQueryParamMap() {
        return queryParamMap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBase64Encodedpolicy() {
        return base64Encodedpolicy;
    }

    public String getSignature() {
        return signature;
    }

    public static class Builder {
        private String accessQueryParam;
        private String signingTime;
        private String expiration;

        public Builder setAccessQueryParam(String accessQueryParam) {
            this.accessQueryParam = accessQueryParam;
            return this;
        }

        public Builder setSigningTime(String signingTime) {
            this.signingTime = signingTime;
            return this;
        }

        public Builder setExpiration(String expiration) {
            this.expiration = expiration;
            return this;
        }

        public PreSignPolicyResponse build() {
            return new PreSignPolicyResponse(this);
        }
    }
}
