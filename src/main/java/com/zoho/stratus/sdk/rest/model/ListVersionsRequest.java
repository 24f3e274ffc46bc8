/*
 * Holds the parameters for listing the versions of one object key in a bucket, and can only be
 * created through the nested builder. builder() starts from default values. toBuilder() copies
 * every field of an existing request into a fresh builder, so a caller can change one value and
 * rebuild. The builder checks bucket and key for null when they are set, and build() checks both
 * again with Strings.notEmpty before the private constructor copies the builder's fields.
 * maxVersions and continuationToken are passed through without checks. Delete markers stay
 * included unless the caller switches them off.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class ListVersionsRequest extends StratusRequest {
    private final String bucketName;
    private final String key;
    private final String continuationToken;
    private final int maxVersions;
    private final boolean includeDeleteMarkers;

    /**
     * Copies all five listing fields from the builder; the superclass constructor takes the
     * organization and override settings that StratusRequest.BuilderImpl holds.
     */
    private ListVersionsRequest(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.continuationToken = builder.continuationToken;
        this.maxVersions = builder.maxVersions;
        this.includeDeleteMarkers = builder.includeDeleteMarkers;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public int getMaxVersions() {
        return maxVersions;
    }

    /**
     * True unless isIncludeDeleteMarkers(false) was called on the builder, because the builder
     * field starts as true.
     */
    public boolean isIncludeDeleteMarkers() { return includeDeleteMarkers; }

    public static Builder builder() {
        return new BuilderImpl();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    /**
     * Re-declares the inherited setters with this Builder as the return type, so a chain such as
     * builder().organizationId(id).bucketName(b) can still call the listing setters after an
     * inherited one.
     */
    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucket);
        Builder key(String key);
        Builder continuationToken(String continuationToken);
        Builder maxVersions(int mv);
        Builder isIncludeDeleteMarkers(boolean includeDeleteMarkers);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ListVersionsRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private String bucketName;
        private String key;
        private String continuationToken;
        private int maxVersions;
        /**
         * Defaults to true, so a request built without calling isIncludeDeleteMarkers asks for
         * delete markers.
         */
        private boolean includeDeleteMarkers = true;

        private BuilderImpl() {
            super();
        }

        /**
         * Used by toBuilder(); copying every field here means a rebuilt request keeps all values
         * the caller did not change.
         */
        private BuilderImpl(ListVersionsRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.key = model.key;
            this.continuationToken = model.continuationToken;
            this.maxVersions = model.maxVersions;
            this.includeDeleteMarkers = model.includeDeleteMarkers;
        }

        @Override
        public Builder bucketName(String bucket) {
            // A null bucket fails here, at set time; an empty string passes and is only caught by
            // the check in build().
            this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
            return this;
        }

        @Override
        public Builder key(String key) {
            this.key = Validate.paramNotNull(key, "'key'");
            return this;
        }

        @Override
        public Builder continuationToken(String continuationToken) {
            // Any value, including null, is stored as given.
            this.continuationToken = continuationToken;
            return this;
        }

        @Override
        public Builder maxVersions(int mv) {
            // Any int is stored unchanged, including zero or negatives; zero is also the value
            // when this is never called.
            this.maxVersions = mv;
            return this;
        }

        @Override
        public Builder isIncludeDeleteMarkers(boolean includeDeleteMarkers) {
            this.includeDeleteMarkers = includeDeleteMarkers;
            return this;
        }

        @Override
        public Builder organizationId(String id) {
            // Storage happens in the superclass; returning this keeps the listing Builder type for
            // the rest of the chain.
            super.organizationId(id);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public ListVersionsRequest build() {
            // A builder whose bucketName or key setter was never called still holds null, so this
            // check is the only guard for unset values; the bucket is checked first and reported
            // before the key.
            Validate.state(Strings.notEmpty(bucketName), "'bucketName' cannot be empty");
            Validate.state(Strings.notEmpty(key), "'key' cannot be empty");
            return new ListVersionsRequest(this);
        }
    }
}
