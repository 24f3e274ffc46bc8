/*
 * Describes a copy of one stored object from a source key to a destination key within a named
 * bucket, with an optional replace flag and separate customer-supplied encryption settings for
 * reading the source and writing the destination. Requests come from the nested builder: builder()
 * starts empty, toBuilder() seeds a builder with every field of an existing request, and build()
 * puts the values into a new instance. The request's fields are final and set once from the
 * builder, so a changed copy goes through toBuilder() and yields a new object while the original
 * keeps its values.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class CopyObjectRequest extends StratusRequest {
    /**
     * Bucket that holds the object; build() refuses to produce a request while this is empty.
     */
    private final String bucketName;
    /**
     * Source key of the copy, returned by getKey(); build() requires it to be non-empty.
     */
    private final String currentKey;
    /**
     * Destination key; like the source key, it must be non-empty at build time.
     */
    private final String copyTo;
    /**
     * Stays false unless the builder's replaceExisting() was called.
     */
    private final boolean replaceExisting;
    /**
     * The source and destination encryption settings are independent and neither is required, so
     * either may be null in a built request.
     */
    private final SseCustomerEncryptionParams sourceSseCustomerEncryptionParams;
    private final SseCustomerEncryptionParams destinationSseCustomerEncryptionParams;


    /**
     * Public, but it copies the builder's fields without repeating build()'s empty checks, so a
     * request created here directly rather than through build() can hold null or empty keys.
     */
    public CopyObjectRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.currentKey = builder.currentKey;
        this.copyTo = builder.copyTo;
        this.replaceExisting = builder.replaceExisting;
        this.sourceSseCustomerEncryptionParams = builder.sourceSseCustomerEncryptionParams;
        this.destinationSseCustomerEncryptionParams = builder.destinationSseCustomerEncryptionParams;
    }

    public String getBucketName() {
        return this.bucketName;
    }

    public String getKey() {
        return this.currentKey;
    }

    public String getCopyTo() {
        return this.copyTo;
    }

    public boolean isReplaceExisting() {
        return this.replaceExisting;
    }

    public SseCustomerEncryptionParams getSourceSseCustomerEncryptionParams() {
        return this.sourceSseCustomerEncryptionParams;
    }

    public SseCustomerEncryptionParams getDestinationSseCustomerEncryptionParams() {
        return this.destinationSseCustomerEncryptionParams;
    }

    @Override
    public Builder toBuilder() {
        // Carries over every field, including replaceExisting and both encryption settings, so the
        // new builder starts as an exact copy.
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        Builder currentKey(String key);

        Builder copyTo(String copyTo);

        /**
         * Takes no argument, so the flag can only be switched on; a builder from toBuilder() of a
         * replacing request cannot turn it back off.
         */
        Builder replaceExisting();

        Builder sourceSseCustomerEncryptionParams(SseCustomerEncryptionParams sourceSseCustomerEncryptionParams);
        Builder destinationSseCustomerEncryptionParams(SseCustomerEncryptionParams destinationSseCustomerEncryptionParams);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        CopyObjectRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String currentKey;
        private String copyTo;
        private boolean replaceExisting = false;
        private SseCustomerEncryptionParams sourceSseCustomerEncryptionParams;
        private SseCustomerEncryptionParams destinationSseCustomerEncryptionParams;

        private BuilderImpl() {
        }

        private BuilderImpl(CopyObjectRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.currentKey = model.currentKey;
            this.copyTo = model.copyTo;
            this.replaceExisting = model.replaceExisting;
            this.sourceSseCustomerEncryptionParams = model.sourceSseCustomerEncryptionParams;
            this.destinationSseCustomerEncryptionParams = model.destinationSseCustomerEncryptionParams;
        }

        @Override
        public Builder bucketName(String bucket) {
            // Validate.paramNotNull screens the value here, but emptiness is only tested later in
            // build().
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        @Override
        public Builder currentKey(String key) {
            this.currentKey = Validate.paramNotNull(key, "'current key'");
            return this;
        }

        @Override
        public Builder copyTo(String copyTo) {
            this.copyTo = Validate.paramNotNull(copyTo, "'copyTo key'");
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder replaceExisting() {
            this.replaceExisting = true;
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public Builder sourceSseCustomerEncryptionParams(SseCustomerEncryptionParams sourceSseCustomerEncryptionParams) {
            // Not checked, so passing null clears an earlier value.
            this.sourceSseCustomerEncryptionParams = sourceSseCustomerEncryptionParams;
            return this;
        }

        @Override
        public Builder destinationSseCustomerEncryptionParams(SseCustomerEncryptionParams destinationSseCustomerEncryptionParams) {
            this.destinationSseCustomerEncryptionParams = destinationSseCustomerEncryptionParams;
            return this;
        }

        @Override
        public CopyObjectRequest build() {
            // The three required strings are checked in this order, so when all are missing the
            // failure reports the bucket name first.
            Validate.state(Strings.notEmpty(this.bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(this.currentKey), "'current-key' cannot be empty");
            Validate.state(Strings.notEmpty(this.copyTo), "'copyTo' cannot be empty");
            return new CopyObjectRequest(this);
        }
    }

}
