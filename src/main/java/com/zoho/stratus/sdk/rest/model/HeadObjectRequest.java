/*
 * A GetObjectRequest subclass that adds no fields and only narrows the builder types. Each setter
 * hands its value to GetObjectRequest's builder and returns this as HeadObjectRequest.Builder.
 * build checks the inherited bucketName and objectKey before constructing. toBuilder starts from
 * the parent's copy constructor, so every inherited setting carries over.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

/**
 * Asks for an object's headers and metadata without its content: a GetObjectRequest sent as HEAD.
 */
public class HeadObjectRequest extends GetObjectRequest {

    protected HeadObjectRequest(BuilderImpl builder) {
        super(builder);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public interface Builder extends GetObjectRequest.Builder {
        @Override
        Builder bucketName(String bucket);

        @Override
        Builder key(String key);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        HeadObjectRequest build();
    }

    public static class BuilderImpl extends GetObjectRequest.BuilderImpl implements Builder {

        protected BuilderImpl() {
        }

        protected BuilderImpl(HeadObjectRequest model) {
            super(model);
        }

        @Override
        public Builder bucketName(String bucket) {
            // Whatever check the parent setter applies still runs; this override only changes the
            // returned type.
            super.bucketName(bucket);
            return this;
        }

        @Override
        public Builder key(String key) {
            super.key(key);
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public HeadObjectRequest build() {
            // Reads the parent builder's fields directly, so an unset bucket or key fails here
            // even when the parent setters were never called.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(objectKey), "'key' cannot be empty");
            return new HeadObjectRequest(this);
        }
    }
}
