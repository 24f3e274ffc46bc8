/*
 * One CSP rule holding a FrameAncestors setting. It is read from and written to JSON as
 * frameAncestors and can also be made through the nested Builder.
 */
package com.zoho.stratus.sdk.rest.model.csp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL leaves frameAncestors out of the JSON when it is unset, so a rule built with no frame
 * ancestors serializes as an empty object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class CspRule {
    private final FrameAncestors frameAncestors;

    @JsonCreator
    public CspRule(@JsonProperty("frameAncestors") FrameAncestors frameAncestors) {
        this.frameAncestors = frameAncestors;
    }

    public static Builder builder(){
        return new Builder();
    }

    @JsonGetter("frameAncestors")
    public FrameAncestors frameAncestors() {
        return frameAncestors;
    }

    public final static class Builder{

        private FrameAncestors frameAncestors;

        public Builder frameAncestors(FrameAncestors frameAncestors) {
            this.frameAncestors = frameAncestors;
            return this;
        }

        public CspRule build(){
            return new CspRule(frameAncestors);
        }
    }
}
