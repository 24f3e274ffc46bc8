/*
 * Holds the set of origins allowed to frame content under a CSP rule. The set is read from and
 * written to JSON as allowedOrigins and left out of the output when null. The Builder gathers
 * origins one at a time or in bulk into a HashSet, so adding the same origin twice leaves one
 * entry.
 */
package com.zoho.stratus.sdk.rest.model.csp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.HashSet;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class FrameAncestors {
    private final Set<String> allowedOrigins;

    @JsonCreator
    public FrameAncestors(@JsonProperty("allowedOrigins") Set<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    public static Builder builder(){
        return new Builder();
    }

    @JsonGetter("allowedOrigins")
    public Set<String> allowedOrigins() {
        return allowedOrigins;
    }

    public static final class Builder{

        private final Set<String> allowedOrigins = new HashSet<>();

        public Builder allowedOrigins(Set<String> origins){
            this.allowedOrigins.addAll(Validate.notEmpty(origins, "allowed origins"));
            return this;
        }

        public Builder allowedOrigin(String origin){
            this.allowedOrigins.add(Validate.paramNotBlank(origin, "allowed origin"));
            return this;
        }

        /**
         * Passes the builder's own set to the new object rather than a copy of it.
         */
        public FrameAncestors build(){
            return new FrameAncestors(allowedOrigins);
        }
    }
}
