/*
 * Request that wraps an ObjectListing from a trashed-object listing and produces the fully built
 * request for the next page. Unlike the other next-batch requests, toListObjectsRequest() also
 * carries over this request's organization id and override configuration, and it returns a
 * finished ListTrashedObjectsRequest rather than a builder. Fields absent from the previous
 * listing are skipped so the new builder's own values stay in place.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListNextBatchOfTrashedObjectsRequest extends StratusRequest {

    private final ObjectListing previousListing;

    public ListNextBatchOfTrashedObjectsRequest(BuilderImpl builder) {
        super(builder);
        this.previousListing = builder.previousListing;
    }

    public ObjectListing getPreviousListing() {
        return previousListing;
    }

    /**
     * previousListing must have been set, since it is dereferenced here with no null check.
     */
    public ListTrashedObjectsRequest toListObjectsRequest() {
        // organizationId() is an Optional here; an empty one is passed on as null instead of
        // leaving the setter uncalled.
        ListTrashedObjectsRequest.Builder builder = ListTrashedObjectsRequest.builder()
                .bucketName(previousListing.getBucketName())
                .organizationId(organizationId().orElse(null));
        if (previousListing.getPrefix() != null) {
            builder.prefix(previousListing.getPrefix());
        }
        // 0 counts as unset; a value such as 100 is copied so the next page keeps the same size.
        if (previousListing.getMaxKeys() != 0) {
            builder.maxKeys(previousListing.getMaxKeys());
        }
        // Unlike the object variants, a null token is skipped rather than copied into the builder.
        if (previousListing.getNextContinuationToken() != null) {
            builder.continuationToken(previousListing.getNextContinuationToken());
        }

        // Copied only when present, so an absent configuration leaves the new builder's own
        // setting in place.
        if (overrideConfiguration().isPresent()) {
            builder.overrideConfiguration(overrideConfiguration().get());
        }

        // Builds here, so any check in ListTrashedObjectsRequest's build() applies when this
        // method is called, not later.
        return builder.build();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder previousListing(ObjectListing previousListing);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListNextBatchOfTrashedObjectsRequest build();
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
        private ObjectListing previousListing;

        private BuilderImpl(){}

        private BuilderImpl(ListNextBatchOfTrashedObjectsRequest model) {
            super(model);
            previousListing = model.previousListing;
        }

        @Override
        public Builder previousListing(ObjectListing previousListing) {
            // Rejects null at set time; build() accepts a builder whose listing was never set.
            this.previousListing = Validate.paramNotNull(previousListing, "'previous listing");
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
        public ListNextBatchOfTrashedObjectsRequest build() {
            return new ListNextBatchOfTrashedObjectsRequest(this);
        }
    }
}
