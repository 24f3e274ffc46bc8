/*
 * Request that wraps the ObjectListing from one page of an object listing and builds the request
 * for the next page. toListObjectsRequest() copies the bucket name, prefix, page size and
 * continuation token from the previous listing, adds the delete-marker flag held here, and returns
 * an unbuilt ListObjectsRequest builder. The organization id and override configuration are not
 * copied into it and are left for the caller to set.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListNextBatchOfObjectsRequest extends StratusRequest {

    private final ObjectListing previousListing;
    /**
     * Read from the builder, where it starts as true, so a request built without calling
     * isIncludeDeleteMarkers includes delete markers.
     */
    private final boolean includeDeleteMarkers;

    public ListNextBatchOfObjectsRequest(BuilderImpl builder) {
        super(builder);
        this.previousListing = builder.previousListing;
        this.includeDeleteMarkers = builder.includeDeleteMarkers;
    }

    public ObjectListing getPreviousListing() {
        return previousListing;
    }

    /**
     * previousListing must be set before this is called, since its bucket name is read without a
     * null check.
     */
    public ListObjectsRequest.Builder toListObjectsRequest() {
        ListObjectsRequest.Builder builder = ListObjectsRequest.builder()
                .bucketName(previousListing.getBucketName());

        // A null prefix is skipped, so the new builder keeps whatever prefix setting it starts
        // with.
        if (previousListing.getPrefix()!=null) {
            builder.prefix(previousListing.getPrefix());
        }
        // Zero means no page size was recorded: the new builder's setting is kept, while for
        // example 200 is copied so the next page also asks for 200.
        if (previousListing.getMaxKeys() != 0) {
            builder.maxKeys(previousListing.getMaxKeys());
        }

        // Copied even when null, so the new request receives whatever token the previous page
        // reported.
        builder.continuationToken(previousListing.getNextContinuationToken());

        // Set unconditionally, so false chosen on this request carries over to the next page.
        builder.isIncludeDeleteMarkers(includeDeleteMarkers);
        return builder;
    }

    public interface Builder extends StratusRequest.Builder {
        Builder previousListing(ObjectListing previousListing);

        Builder isIncludeDeleteMarkers(boolean isIncludeDeleteMarkers);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListNextBatchOfObjectsRequest build();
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
        /**
         * Defaults to true; the copy constructor overwrites it with the model's value so
         * toBuilder() keeps a false setting.
         */
        private boolean includeDeleteMarkers = true;

        private BuilderImpl(){}

        private BuilderImpl(ListNextBatchOfObjectsRequest model) {
            super(model);
            previousListing = model.previousListing;
            includeDeleteMarkers = model.includeDeleteMarkers;
        }

        @Override
        public Builder previousListing(ObjectListing previousListing) {
            // Rejects null when set, though build() itself does not require a previous listing.
            this.previousListing = Validate.paramNotNull(previousListing, "'previous listing");
            return this;
        }

        @Override
        public Builder isIncludeDeleteMarkers(boolean isIncludeDeleteMarkers) {
            this.includeDeleteMarkers = isIncludeDeleteMarkers;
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
        public ListNextBatchOfObjectsRequest build() {
            return new ListNextBatchOfObjectsRequest(this);
        }
    }
}
