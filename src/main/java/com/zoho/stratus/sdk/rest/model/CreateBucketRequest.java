/*
 * Describes a new bucket: its name, an optional canned access policy and five feature switches for
 * default encryption, partitioning, object versioning, object indexing and object preview. The
 * builder holds the defaults, with default encryption on and the other four off. build() requires
 * only a bucket name, so builder().bucketName(name).build() is a complete request. toBuilder()
 * copies every field back into a builder so a variant can be derived without touching the
 * original.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.rest.internal.NameValidator;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class CreateBucketRequest extends StratusRequest {

    /**
     * Required; the builder stores it only after passing it to NameValidator.validateBucketName.
     */
    private final String bucketName;
    /**
     * Optional; stays null when neither cannedPolicy overload was called.
     */
    private final BucketCannedPolicy cannedPolicy;
    private final boolean enableDefaultEncryption;
    private final boolean enablePartitioning;
    private final boolean enableObjectVersioning;
    private final boolean enableObjectIndexing;
    private final boolean objectPreview;

    /**
     * Public and does no checking of its own, so the name requirement applies only to instances
     * that come through build().
     */
    public CreateBucketRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.cannedPolicy = builder.cannedPolicy;
        this.enableDefaultEncryption = builder.enableDefaultEncryption;
        this.enableObjectVersioning = builder.enableObjectVersioning;
        this.enableObjectIndexing = builder.enableObjectIndexing;
        this.objectPreview = builder.objectPreview;
        this.enablePartitioning = builder.enablePartitioning;
    }


    public String getBucketName() {
        return this.bucketName;
    }

    public BucketCannedPolicy getCannedPolicy() {
        return this.cannedPolicy;
    }

    /**
     * The flag getters are named after the feature rather than get or is, and return what the
     * builder held at build time, defaults included.
     */
    public boolean enableDefaultEncryption() {
        return this.enableDefaultEncryption;
    }

    public boolean enableObjectVersioning() {
        return this.enableObjectVersioning;
    }

    public boolean enableObjectIndexing() {
        return this.enableObjectIndexing;
    }

    public boolean enablePartitioning() {
        return this.enablePartitioning;
    }

    public boolean enablePreview() {
        return this.objectPreview;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }


    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);

        Builder cannedPolicy(String cp);

        Builder cannedPolicy(BucketCannedPolicy bcp);

        Builder defaultEncryption(boolean enableDefaultEncryption);

        Builder partitioning(boolean enablePartitioning);

        Builder objectVersioning(boolean versioning);

        Builder objectIndexing(boolean indexing);

        Builder objectPreview(boolean objectPreview);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        CreateBucketRequest build();

    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;
        private BucketCannedPolicy cannedPolicy;
        /**
         * On unless defaultEncryption(false) is called; the other switches start off, with
         * versioning and indexing relying on Java's default of false.
         */
        private boolean enableDefaultEncryption = true;
        private boolean enablePartitioning = false;
        private boolean enableObjectVersioning;
        private boolean enableObjectIndexing;
        private boolean objectPreview = false;

        private BuilderImpl() {
        }

        private BuilderImpl(CreateBucketRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.cannedPolicy = model.cannedPolicy;
            this.enableDefaultEncryption = model.enableDefaultEncryption;
            this.enableObjectVersioning = model.enableObjectVersioning;
            this.enableObjectIndexing = model.enableObjectIndexing;
            this.objectPreview = model.objectPreview;
            this.enablePartitioning = model.enablePartitioning;
        }


        @Override
        public Builder bucketName(String bucket) {
            // The name goes through NameValidator.validateBucketName before it is stored; build()
            // then adds only the non-empty test.
            NameValidator.validateBucketName(bucket, true);
            this.bucketName = bucket;
            return this;
        }

        @Override
        public Builder cannedPolicy(String cp) {
            // The text form is converted by BucketCannedPolicy.of, while the typed overload below
            // screens null through Validate.paramNotNull.
            this.cannedPolicy = BucketCannedPolicy.of(cp);
            return this;
        }

        @Override
        public Builder cannedPolicy(BucketCannedPolicy bcp) {
            this.cannedPolicy = Validate.paramNotNull(bcp, "BucketCannedPolicy");
            return this;
        }

        @Override
        public Builder defaultEncryption(boolean enableDefaultEncryption) {
            this.enableDefaultEncryption = enableDefaultEncryption;
            return this;
        }

        @Override
        public Builder partitioning(boolean enablePartitioning) {
            this.enablePartitioning = enablePartitioning;
            return this;
        }

        @Override
        public Builder objectVersioning(boolean versioning) {
            this.enableObjectVersioning = versioning;
            return this;
        }

        @Override
        public Builder objectIndexing(boolean indexing) {
            this.enableObjectIndexing = indexing;
            return this;
        }

        @Override
        public Builder objectPreview(boolean objectPreview) {
            this.objectPreview = objectPreview;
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
        public CreateBucketRequest build() {
            // Only the name is required; an empty name fails with SdkLocalException, whose message
            // names the missing field.
            if (Strings.isEmpty(this.bucketName))
                throw SdkLocalException.builder().message("'bucket name' is missing, but it is required").build();

            return new CreateBucketRequest(this);
        }
    }
}
