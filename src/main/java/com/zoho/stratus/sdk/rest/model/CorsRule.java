/*
 * Models one cross-origin sharing rule: origins, methods, allowed and exposed headers, a max age
 * and a credentials flag, read from and written to JSON under snake_case names. Jackson creates
 * instances through the annotated constructor, while code uses Builder, which collects values into
 * its own sets and passes fresh copies to that constructor in build(). The two routes give max age
 * different defaults: a missing max_age_seconds becomes -1, while a builder that never calls
 * maxAgeSeconds passes 0.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.HashSet;
import java.util.Set;

/**
 * Null members, such as a set whose key was absent from the input JSON, are left out when the rule
 * is serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CorsRule {

    /**
     * A lone string in JSON, e.g. "allowed_origin": "*", is read as a one-element set instead of
     * failing.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private final Set<String> allowedOrigins;
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private final Set<String> allowedMethods;
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private final Set<String> allowedHeaders;
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private final Set<String> exposeHeaders;
    private final int maxAgeSeconds;
    private final boolean allowCredentials;

    /**
     * Sets from JSON are stored as given and are null when their key is absent; allow_credentials
     * is a primitive, so Jackson's default handling gives false when it is missing.
     */
    @JsonCreator
    public CorsRule(@JsonProperty("allowed_origin") Set<String> allowedOrigins,
                    @JsonProperty("allowed_method") Set<String> allowedMethods,
                    @JsonProperty("allowed_header") Set<String> allowedHeaders,
                    @JsonProperty("expose_header") Set<String> exposeHeaders,
                    @JsonProperty("max_age_seconds") Integer maxAgeSeconds,
                    @JsonProperty("allow_credentials") boolean allowCredentials) {
        this.allowedOrigins = allowedOrigins;
        this.allowedMethods = allowedMethods;
        this.allowedHeaders = allowedHeaders;
        this.exposeHeaders = exposeHeaders;
        // Example: JSON without max_age_seconds yields -1 here, while a value of 600 is kept as
        // 600.
        this.maxAgeSeconds = maxAgeSeconds != null ? maxAgeSeconds : -1;
        this.allowCredentials = allowCredentials;
    }


    @JsonGetter("allowed_origin")
    public Set<String> allowedOrigins() {
        return allowedOrigins;
    }

    @JsonGetter("allowed_method")
    public Set<String> allowedMethods() {
        return allowedMethods;
    }

    @JsonGetter("allowed_header")
    public Set<String> allowedHeaders() {
        return allowedHeaders;
    }

    @JsonGetter("expose_header")
    public Set<String> exposeHeaders() {
        return exposeHeaders;
    }

    @JsonGetter("max_age_seconds")
    public int maxAgeSeconds() {
        return maxAgeSeconds;
    }

    @JsonGetter("allow_credentials")
    public boolean isAllowCredentials() {
        return allowCredentials;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * Created empty in the constructor; every adder appends, so repeated calls accumulate, and
         * duplicates collapse because these are HashSets.
         */
        private final Set<String> allowedOrigins;
        private final Set<String> allowedMethods;
        private final Set<String> allowedHeaders;
        private final Set<String> exposeHeaders;
        private int maxAgeSeconds = 0;
        private boolean allowCredentials = false;

        private Builder() {
            allowedOrigins = new HashSet<>();
            allowedMethods = new HashSet<>();
            allowedHeaders = new HashSet<>();
            exposeHeaders = new HashSet<>();
        }

        public Builder allowedOrigins(Set<String> allowedOrigins) {
            // Merges into the existing set instead of replacing it; Validate.notNull checks the
            // set itself, not its elements.
            this.allowedOrigins.addAll(Validate.notNull(allowedOrigins, "allowed origins"));
            return this;
        }

        public Builder allowedOrigin(String origin) {
            // The single-value adders run each entry through Validate.paramNotBlank, which the
            // bulk adders do not do for their elements.
            this.allowedOrigins.add(Validate.paramNotBlank(origin, "allowed origin"));
            return this;
        }

        public Builder allowedMethods(Set<String> allowedMethods) {
            this.allowedMethods.addAll(Validate.notNull(allowedMethods, "allowed methods"));
            return this;
        }

        public Builder allowedMethod(String method) {
            this.allowedMethods.add(Validate.paramNotBlank(method, "allowed method"));
            return this;
        }

        public Builder allowedHeaders(Set<String> allowedHeaders) {
            this.allowedHeaders.addAll(Validate.notNull(allowedHeaders, "allowed headers"));
            return this;
        }

        public Builder allowedHeader(String header) {
            this.allowedHeaders.add(Validate.paramNotBlank(header, "allowed header"));
            return this;
        }

        public Builder exposeHeaders(Set<String> exposeHeaders) {
            this.exposeHeaders.addAll(Validate.notNull(exposeHeaders, "exposed headers"));
            return this;
        }

        public Builder exposeHeader(String header) {
            this.exposeHeaders.add(Validate.paramNotBlank(header, "exposed header"));
            return this;
        }

        public Builder maxAgeSeconds(int maxAgeSeconds) {
            // Replaces any earlier value, unlike the set adders, which accumulate.
            this.maxAgeSeconds = Validate.isPositive(maxAgeSeconds, "max-age");
            return this;
        }

        public Builder allowCredentials(boolean allowCredentials) {
            this.allowCredentials = allowCredentials;
            return this;
        }

        public CorsRule build() {
            // Each set is copied, so adding to the builder after build() leaves rules already
            // built unchanged, and one builder can produce several independent rules.
            return new CorsRule(new HashSet<>(this.allowedOrigins), new HashSet<>(this.allowedMethods), new HashSet<>(this.allowedHeaders), new HashSet<>(this.exposeHeaders), this.maxAgeSeconds, this.allowCredentials);
        }
    }

}
