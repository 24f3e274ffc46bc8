/*
 * Request that wraps an ObjectListingV2 page and turns it into a ListObjectsRequest builder for
 * the following page. It works like the non-V2 variant, but it also carries over the delimiter and
 * has no delete-marker flag. The result is returned unbuilt, and the organization id and override
 * configuration are not copied into it.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ListNextBatchOfObjectsRequestV2 extends StratusRequest {

    private final ObjectListingV2 previousListing;

    public ListNextBatchOfObjectsRequestV2(BuilderImpl builder) {
        super(builder);
        this.previousListing = builder.previousListing;
    }

    public ObjectListingV2 getPreviousListing() {
        return previousListing;
    }

    /**
     * Reads the bucket name straight from previousListing, so calling this on a request built
     * without a listing throws a NullPointerException.
     */
    public ListObjectsRequest.Builder toListObjectsRequest() {
        ListObjectsRequest.Builder builder = ListObjectsRequest.builder()
                .bucketName(previousListing.getBucketName());

        // Prefix and delimiter are copied only when non-null, and max keys only when nonzero;
        // otherwise the new builder keeps its own values.
        if (previousListing.getPrefix()!=null) {
            builder.prefix(previousListing.getPrefix());
        }
        if (previousListing.getMaxKeys() != 0) {
            builder.maxKeys(previousListing.getMaxKeys());
        }
        // Keeping the delimiter lets the next page group keys the same way as the previous one,
        // for example "/" stays "/".
        if (previousListing.getDelimiter()!=null) {
            builder.delimiter(previousListing.getDelimiter());
        }
        // The token is always copied, null included.
        builder.continuationToken(previousListing.getNextContinuationToken());
        return builder;
    }

    public interface Builder extends StratusRequest.Builder {
        Builder previousListing(ObjectListingV2 previousListing);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListNextBatchOfObjectsRequestV2 build();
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
        private ObjectListingV2 previousListing;

        private BuilderImpl(){}

        private BuilderImpl(ListNextBatchOfObjectsRequestV2 model) {
            super(model);
            previousListing = model.previousListing;
        }

        @Override
        public Builder previousListing(ObjectListingV2 previousListing) {
            // Rejects a null listing at set time; build() does not check it again.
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
        public ListNextBatchOfObjectsRequestV2 build() {
            return new ListNextBatchOfObjectsRequestV2(this);
        }
    }
}
