/*
 * Request to store a CSP configuration on a bucket, pairing a bucket name with a CspConfiguration
 * on top of the shared StratusRequest state. Callers fill it through builder() or derive a changed
 * copy with toBuilder(). build requires both fields before it creates the request.
 */
package com.zoho.stratus.sdk.rest.model.csp;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class PutBucketCspRequest extends StratusRequest {

    private final String bucketName;
    private final CspConfiguration cspConfiguration;

    public PutBucketCspRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName= builder.bucketName;
        this.cspConfiguration = builder.cspConfiguration;
    }

    public static Builder builder(){
        return new BuilderImpl();
    }

    public String getBucketName() {
        return bucketName;
    }

    public CspConfiguration getCspConfiguration() {
        return cspConfiguration;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends StratusRequest.Builder{

        Builder bucketName(String bucketName);
        Builder cspConfiguration(CspConfiguration cspConfiguration);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        PutBucketCspRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder{

        private String bucketName;
        private CspConfiguration cspConfiguration;

        private BuilderImpl() {

        }

        /**
         * Seeds the builder from an existing request, base state first through super, so
         * toBuilder().bucketName("b").build() yields a copy that differs only in the bucket.
         */
        private BuilderImpl(PutBucketCspRequest request) {
            super(request);
            this.bucketName = request.bucketName;
            this.cspConfiguration = request.cspConfiguration;
        }

        @Override
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotNull(bucket, "bucket name");
            return this;
        }

        /**
         * The configuration passes through Validate.paramNotNull before it replaces any earlier
         * one, so repeated calls keep only the last value.
         */
        @Override
        public Builder cspConfiguration(CspConfiguration cspConfiguration) {
            this.cspConfiguration = Validate.paramNotNull(cspConfiguration, "csp configuration");
            return this;
        }

        /**
         * Returns this typed as this class's Builder, so a chain can carry on with bucketName or
         * cspConfiguration.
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
        public PutBucketCspRequest build() {
            // The bucket name is checked before the configuration, so when both are missing the
            // error reports the bucket name.
            if(Strings.isEmpty(this.bucketName)){
                throw new IllegalArgumentException("Bucket name cannot be null or empty");
            }

            if(this.cspConfiguration == null){
                throw new IllegalArgumentException("CSP configuration cannot be null");
            }

            return new PutBucketCspRequest(this);
        }
    }
}
