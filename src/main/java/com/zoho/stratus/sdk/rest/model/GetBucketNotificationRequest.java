/*
 * Models a request for the notification settings of a single bucket, built only through a nested
 * fluent builder because the constructor is private. builder() gives an empty builder, and
 * toBuilder() copies this request's bucket name and base settings into a fresh one, so a changed
 * copy leaves the original request untouched. The bucket name is the one required field, and
 * build() refuses to produce a request without it.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public final class GetBucketNotificationRequest extends StratusRequest {
    private final String bucketName;

    private GetBucketNotificationRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        @Override
        Builder organizationId(String name);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        GetBucketNotificationRequest build();

    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private  BuilderImpl() {
            super();
        }

        private  BuilderImpl(GetBucketNotificationRequest model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Screens out null only; an empty name is left to the check in build().
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            // Delegates storage to the StratusRequest builder and returns this, so chaining keeps
            // the narrower Builder type.
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public GetBucketNotificationRequest build() {
            // This is the last guard on the required field; for example,
            // builder().organizationId(id).build() throws SdkLocalException here.
            if (Strings.isEmpty(bucketName)) {
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();
            }
            return new GetBucketNotificationRequest(this);
        }
    }
}
