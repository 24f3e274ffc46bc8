/*
 * Request to remove a bucket's CSP configuration, carrying a bucket name on top of the shared
 * StratusRequest state such as organization id and override configuration. Callers get a builder
 * from builder() or toBuilder(), since the BuilderImpl constructors are private. build checks the
 * bucket name before creating the request.
 */
package com.zoho.stratus.sdk.rest.model.csp;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public final class DeleteBucketCspRequest extends StratusRequest {

    private final String bucketName;

    public DeleteBucketCspRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public static Builder builder(){
        return new BuilderImpl();
    }

    public String getBucketName() {
        return bucketName;
    }

    /**
     * Returns a builder seeded with this request's base state and bucket name, so a changed copy
     * can be built without touching this instance.
     */
    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        DeleteBucketCspRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{

        private String organizationId;
        private String bucketName;

        private BuilderImpl() {

        }

        private BuilderImpl(DeleteBucketCspRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        /**
         * Hands storage to the base builder and returns this typed as Builder, so a chain still
         * reaches bucketName and the narrowed build.
         */
        @Override
        public Builder organizationId(String id){
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public DeleteBucketCspRequest build() {
            // Throws SdkLocalException, unlike the IllegalArgumentException used by the Get and
            // Put requests, when bucketName was never called or Strings.isEmpty reports the name
            // as empty.
            if(Strings.isEmpty(this.bucketName)){
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required" ).build();
            }
            return new DeleteBucketCspRequest(this);
        }
    }
}
