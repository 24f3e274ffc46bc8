/*
 * Describes a bucket as a read-only value, built through a nested Builder that requires the name
 * up front. Each flag has a no-argument switch-on method, so flags start false and can never be
 * set back to false. build hands the builder to the private constructor, which copies every field.
 * BucketInfo.toImmutableBucket is the shown producer; it replays deserialized values onto this
 * Builder.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Date;

@Immutable
public final class Bucket {
    private final String bucketName;

    private final boolean versioned;
    private final boolean encryptObjectsByDefault;
    private final Date createdAt;
    private final VersioningState bucketVersioningState;
    private final boolean previewEnabled;
    private final boolean indexingEnabled;

    /**
     * Private, so a Bucket comes only from Builder.build. Fields are copied at that moment, and
     * later builder calls do not alter a Bucket that is already built.
     */
    private Bucket(Builder builder) {
        this.bucketName = builder.bucketName;
        this.versioned = builder.versioned;
        this.encryptObjectsByDefault = builder.encryptObjectsByDefault;
        this.createdAt = builder.createdAt;
        this.bucketVersioningState = builder.bucketVersioningState;
        this.previewEnabled = builder.previewEnabled;
        this.indexingEnabled = builder.indexingEnabled;
    }

    public String bucketName() {
        return bucketName;
    }

    public boolean isVersionEnabled() {
        return versioned;
    }

    public boolean isEncryptionEnabled() {
        return encryptObjectsByDefault;
    }

    public Date createdAt() {
        return createdAt;
    }

    public VersioningState getBucketVersioningState() {
        return bucketVersioningState;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isIndexingEnabled() {
        return indexingEnabled;
    }

    /**
     * Same as new Builder(bucketName), so the name check applies either way.
     */
    public static Builder builder(String bucketName) {
        return new Builder(bucketName);
    }

    public static final class Builder {
        private String bucketName;

        private boolean versioned;
        private boolean encryptObjectsByDefault;
        private Date createdAt;
        private VersioningState bucketVersioningState;
        private boolean indexingEnabled;
        private boolean previewEnabled;

        public Builder(String bucketName) {
            // The name is checked by Validate.paramNotBlank, under the label "bucket", when the
            // builder is created. No builder therefore exists without a checked name.
            this.bucketName = Validate.paramNotBlank(bucketName, "bucket");
        }

        /**
         * This flag and the other switch-on methods take no argument and have no reset. Calling
         * one twice has the same effect as calling it once.
         */
        public Builder versionEnabled() {
            this.versioned = true;
            return this;
        }

        public Builder defaultEncryptionEnabled() {
            this.encryptObjectsByDefault = true;
            return this;
        }

        /**
         * Along with bucketVersioningState, this takes its value as given with no check. Passing
         * null leaves the built field null.
         */
        public Builder createdAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder bucketVersioningState(VersioningState bucketVersioningState) {
            this.bucketVersioningState = bucketVersioningState;
            return this;
        }

        public Builder previewEnabled() {
            this.previewEnabled = true;
            return this;
        }

        public Builder indexingEnabled() {
            this.indexingEnabled = true;
            return this;
        }

        public Bucket build() {
            return new Bucket(this);
        }
    }
}
