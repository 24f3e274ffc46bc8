/*
 * Request to fetch a bucket's CSP configuration. It adds only a bucket name to the shared
 * StratusRequest state, is created through builder(), and can be copied with changes through
 * toBuilder().
 */
package com.zoho.stratus.sdk.rest.model.csp;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class GetBucketCspRequest extends StratusRequest {

    private final String bucketName;

    public GetBucketCspRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName= builder.bucketName;
    }


    public static Builder builder(){
        return new BuilderImpl();
    }

    public String getBucketName() {
        return bucketName;
    }


    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder{

        Builder bucketName(String bucketName);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketCspRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{

        private String bucketName;

        private BuilderImpl() {

        }

        /**
         * Copies the base request state through the superclass constructor, then the bucket name,
         * so a round trip through toBuilder and build reproduces the request.
         */
        private BuilderImpl(GetBucketCspRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotNull(bucket, "bucket");
            return this;
        }

        /**
         * These overrides exist to return this as the narrower Builder type, which keeps
         * bucketName and the typed build reachable in a chain.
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
        public GetBucketCspRequest build() {
            // A builder on which bucketName was never called still holds null here, so this check
            // is what makes the name mandatory.
            if(Strings.isEmpty(this.bucketName)){
                throw new IllegalArgumentException("Bucket name cannot be null or empty");
            }
            return new GetBucketCspRequest(this);
        }
    }
}
