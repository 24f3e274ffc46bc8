/*
 * Request that wraps the BucketListing returned by one page of a bucket listing and turns it into
 * the next call. The previous listing is stored through the builder; toListBucketsInBatches() then
 * reads its max-bucket count and next continuation token into a fresh ListBucketsInBatches
 * builder. The caller gets that builder back to adjust or build.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListNextBatchOfBucketsRequest extends StratusRequest {

    /**
     * Source of the page size and continuation token used by toListBucketsInBatches(); it has to
     * be set before that method is called.
     */
    private final BucketListing previousListing;

    public ListNextBatchOfBucketsRequest(BuilderImpl builder) {
        super(builder);
        this.previousListing = builder.previousListing;
    }

    public BucketListing getPreviousListing() {
        return previousListing;
    }

    /**
     * Dereferences previousListing without a check, so a request built without one fails here with
     * a NullPointerException.
     */
    public ListBucketsInBatches.Builder toListBucketsInBatches() {
        ListBucketsInBatches.Builder builder = ListBucketsInBatches.builder();
        // A count of 0 is treated as not set: the new builder's own max-buckets setting stays
        // untouched, while a value such as 50 is copied so the next page asks for 50 again.
        if (previousListing.getMaxBuckets() != 0) {
            builder.maxBuckets(previousListing.getMaxBuckets());
        }
        // Copied unconditionally, so a null token from the previous listing is also passed on.
        builder.continuationToken(previousListing.getNextContinuationToken());
        return builder;
    }

    public interface Builder extends StratusRequest.Builder {
        Builder previousListing(BucketListing previousListing);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListNextBatchOfBucketsRequest build();
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder
    {
        private BucketListing previousListing;

        private BuilderImpl(){}

        private BuilderImpl(ListNextBatchOfBucketsRequest model) {
            super(model);
            previousListing = model.previousListing;
        }

        @Override
        public Builder previousListing(BucketListing previousListing) {
            // Null is rejected here, but build() does not require this setter to have been called.
            this.previousListing = Validate.paramNotNull(previousListing, "'previous listing");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Passed to the base builder without a local null check.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListNextBatchOfBucketsRequest build() {
            return new ListNextBatchOfBucketsRequest(this);
        }
    }
}
