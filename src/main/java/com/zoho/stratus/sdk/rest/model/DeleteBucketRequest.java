/*
 * Immutable request to delete a bucket, carrying its name and a forceEmpty flag alongside the
 * shared StratusRequest state. BuilderImpl collects the values, either from scratch via builder()
 * or copied from an existing request via toBuilder(), and the constructor moves them into final
 * fields. The bucket name is refused when it is null at the setter and when it is unset or empty
 * at build(). forceEmpty needs no check and keeps its previous value unless it is changed.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Parameters to delete bucket
 */
@Immutable
public class DeleteBucketRequest extends StratusRequest {

    private final String bucketName;
    private final boolean forceEmpty;

    public DeleteBucketRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.forceEmpty = builder.forceEmpty;
    }

    /**
     * @return bucket name
     */
    public String getBucketName() {
        return bucketName;
    }

    /**
     * @return flag to force delete bucket
     */
    public boolean forceEmpty() {
        return forceEmpty;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        Builder forceEmpty(boolean forceEmpty);

        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteBucketRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        /**
         * Starts false, so a request only asks for force-emptying when forceEmpty(true) is called.
         */
        private boolean forceEmpty = false;

        private BuilderImpl() {
        }

        private BuilderImpl(DeleteBucketRequest model) {
            // Both fields are copied after the base state, so a builder from toBuilder keeps
            // forceEmpty as it was on the source request.
            super(model);
            this.bucketName = model.bucketName;
            this.forceEmpty = model.forceEmpty;
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = Validate.paramNotNull(bucketName, "'bucket'");
            return this;
        }

        @Override
        public Builder forceEmpty(boolean forceEmpty) {
            this.forceEmpty = forceEmpty;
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
        public DeleteBucketRequest build() {
            // Runs before construction, so no DeleteBucketRequest exists with a null or empty
            // name. Example: builder().forceEmpty(true).build() throws here.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException
                        .builder()
                        .message("'bucket name' is missing, but it is required")
                        .build();
            }
            return new DeleteBucketRequest(this);
        }
    }
}
