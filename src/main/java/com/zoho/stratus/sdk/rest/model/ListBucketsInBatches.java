/*
 * An immutable request with two optional listing parameters, a maxBuckets count and a
 * continuationToken, on top of StratusRequest's shared settings. The overridden parent setters
 * return this, so chains keep the narrower Builder type. build performs no checks, so a request
 * with neither value set is allowed. toBuilder copies all values into a fresh builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Lists the buckets of the organization a batch at a time.
 */
public class ListBucketsInBatches extends StratusRequest {

    /**
     * Boxed so it can be null when unset; a value that is not null has passed the positive check.
     */
    private final Integer maxBuckets;
    private final String continuationToken;

    protected ListBucketsInBatches(BuilderImpl builder) {
        super(builder);
        this.maxBuckets = builder.maxBuckets;
        this.continuationToken = builder.continuationToken;
    }

    public Integer getMaxBuckets() {
        return maxBuckets;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {
        Builder maxBuckets(Integer maxBuckets);
        Builder continuationToken(String continuationToken);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListBucketsInBatches build();
    }

    public static class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private Integer maxBuckets;
        private String continuationToken;

        protected BuilderImpl() {
        }

        protected BuilderImpl(ListBucketsInBatches model) {
            super(model);
            this.maxBuckets = model.maxBuckets;
            this.continuationToken = model.continuationToken;
        }

        @Override
        public Builder maxBuckets(Integer maxBuckets) {
            // Null is accepted and clears a value set earlier; zero or a negative number is
            // refused. For example, 0 fails while 100 and null pass.
            this.maxBuckets = Validate.isPositiveOrNull(maxBuckets, "maxBuckets");
            return this;
        }

        @Override
        public Builder continuationToken(String continuationToken) {
            // Stored as given, with no check, whether null or empty.
            this.continuationToken = continuationToken;
            return this;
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
        public ListBucketsInBatches build() {
            return new ListBucketsInBatches(this);
        }
    }
}
