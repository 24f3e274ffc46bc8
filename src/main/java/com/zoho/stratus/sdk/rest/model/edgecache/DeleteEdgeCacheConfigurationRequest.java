/*
 * Immutable request naming the bucket whose edge-cache configuration is to be deleted, alongside
 * the organization and override settings kept by StratusRequest. Callers get a builder from
 * builder() or toBuilder() and set fields through chained calls that each return the same builder.
 * They finish with build(), which checks the bucket name and hands the builder to the constructor.
 * The constructor copies the builder's fields, so changing the builder afterwards does not alter a
 * built request.
 */
package com.zoho.stratus.sdk.rest.model.edgecache;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteEdgeCacheConfigurationRequest extends StratusRequest {
    private final String bucketName;

    /**
     * Public, but BuilderImpl's constructors are private, so the builder passed in can only come
     * from builder() or toBuilder().
     */
    public DeleteEdgeCacheConfigurationRequest(DeleteEdgeCacheConfigurationRequest.BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public DeleteEdgeCacheConfigurationRequest.Builder toBuilder() {
        // Seeds a new builder with this request's values, so a modified copy can be built while
        // this instance stays unchanged.
        return new DeleteEdgeCacheConfigurationRequest.BuilderImpl(this);
    }

    public static DeleteEdgeCacheConfigurationRequest.Builder builder() {
        return new DeleteEdgeCacheConfigurationRequest.BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        DeleteEdgeCacheConfigurationRequest.Builder bucketName(String bucketName);

        @Override
        DeleteEdgeCacheConfigurationRequest.Builder organizationId(String organizationId);

        @Override
        DeleteEdgeCacheConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteEdgeCacheConfigurationRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements DeleteEdgeCacheConfigurationRequest.Builder {
        private String bucketName;

        private BuilderImpl() {
        }

        private BuilderImpl(DeleteEdgeCacheConfigurationRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public DeleteEdgeCacheConfigurationRequest.Builder bucketName(String bucketName) {
            // Rejects null when the value is set. An empty string passes here and is caught only
            // by build().
            Validate.paramNotNull(bucketName, "'bucketName'");
            this.bucketName = bucketName;
            return this;
        }

        @Override
        public DeleteEdgeCacheConfigurationRequest.Builder organizationId(String organizationId) {
            // Stores the value in the base builder but returns this type, so chained calls keep
            // access to bucketName().
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public DeleteEdgeCacheConfigurationRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteEdgeCacheConfigurationRequest build() {
            // The bucket name is the only field this build() checks. Failing it throws
            // IllegalArgumentException before any request object exists.
            if (Strings.isEmpty(bucketName)) {
                throw new IllegalArgumentException("'bucket name' is missing, but it is required");
            }
            return new DeleteEdgeCacheConfigurationRequest(this);
        }
    }
}
