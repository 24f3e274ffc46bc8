/*
 * Base class for the response models. After SdkResponse has been built from the builder, the
 * constructor reads the request id from the "x-sts-request-id" header of the wrapped response. If
 * that header is absent, it falls back to "UNKNOWN", so requestId() never returns null.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.SdkResponse;

public abstract class StratusResponse extends SdkResponse {

    private static final String UNKNOWN = "UNKNOWN";

    private final String requestId;

    protected StratusResponse(Builder builder) {
        super(builder);
        // Must follow super(builder) because response() is only available once the parent is set
        // up; with no header the id is "UNKNOWN".
        this.requestId = response().firstMatchingHeader("x-sts-request-id").orElse(UNKNOWN);
    }

    public String requestId() {
        return this.requestId;
    }

    public interface Builder extends SdkResponse.Builder {

        Builder requestId(String requestId);

        @Override
        StratusResponse build();
    }

    protected abstract static class BuilderImpl extends SdkResponse.BuilderImpl implements Builder {

        private String requestId;

        protected BuilderImpl() {

        }

        /**
         * Copies the id already resolved on the source response so a rebuilt builder carries it.
         */
        protected BuilderImpl(StratusResponse rest) {
            super(rest);
            this.requestId = rest.requestId;
        }

        @Override
        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }
        
    }
}
