/*
 * A request to list the organization's buckets that carries no fields of its own. It holds only
 * what StratusRequest holds: the organization id and the per-request override configuration.
 * Instances come from builder(), or from toBuilder() as an editable copy. BuilderImpl passes each
 * setter to the parent builder and returns itself typed as this Builder, so a chain of calls still
 * ends at this build() and yields a ListBucketsRequest.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;

/**
 * Lists the buckets of the organization.
 */
public class ListBucketsRequest extends StratusRequest {

    protected ListBucketsRequest(BuilderImpl builder) {
        super(builder);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListBucketsRequest build();
    }

    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        protected BuilderImpl() {
        }

        protected BuilderImpl(ListBucketsRequest model) {
            super(model);
        }

        @Override
        public Builder organizationId(String organizationId) {
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListBucketsRequest build() {
            return new ListBucketsRequest(this);
        }
    }
}
