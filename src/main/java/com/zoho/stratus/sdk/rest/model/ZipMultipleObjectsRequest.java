/*
 * Immutable request to pack objects of one bucket into a zip, holding the bucket, a single Objects
 * selection, an optional continuation token and an optional zip password. The builder keeps one
 * selection at a time: allObjects, topVersions, withKeys, withKeyVersions and withPrefixes each
 * replace whatever was set before, so the last of these calls wins. setSkipPrefixInOutput rebuilds
 * a keys or prefixes selection with its skip flag, so it has to come after one of those calls.
 * build requires a selection and nothing else.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.List;
import java.util.stream.Collectors;

public class ZipMultipleObjectsRequest extends StratusRequest {
    private final String bucketName;

    private final String continuationToken;

    private final String zipPassword;

    /**
     * Set by the builder to an AllObjects, TopObjects or DefinedObjects value.
     */
    private final Objects objects;

    public ZipMultipleObjectsRequest(BuilderImpl builder) {
        super(builder);

        this.bucketName = builder.bucketName;
        this.objects = builder.objects;
        this.continuationToken = builder.continuationToken;
        this.zipPassword = builder.zipPassword;
    }

    public String getBucketName() {
        return bucketName;
    }

    public Objects getObjects() {
        return objects;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public String getZipPassword() {
        return zipPassword;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }


    public interface Builder extends StratusRequest.Builder {
        Builder bucketName(String bucketName);

        Builder allObjects();

        Builder topVersions();

        Builder withKeyVersions(List<ObjectVersion> objectVersionList);

        Builder withKeys(List<String> keys);

        Builder withPrefixes(List<String> prefix);

        Builder setSkipPrefixInOutput();

        Builder continuationToken(String continuationToken);

        Builder withZipPassword(String password);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        ZipMultipleObjectsRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        private Objects objects;

        private String continuationToken;

        /**
         * Last selection made by withKeyVersions or withPrefixes, kept apart from objects so
         * setSkipPrefixInOutput can rebuild it; allObjects and topVersions do not clear it, and
         * the copying constructor does not fill it.
         */
        private DefinedObjects definedObjects = null;

        private String zipPassword;

        private BuilderImpl() {

        }

        private BuilderImpl(ZipMultipleObjectsRequest model) {
            super(model);
            this.bucketName = model.bucketName;
            this.objects = model.objects;
            this.continuationToken = model.continuationToken;
            this.zipPassword = model.zipPassword;
        }

        @Override
        public Builder bucketName(String bucket) {
            this.bucketName = Validate.paramNotBlank(bucket, "'bucket name'");
            return this;
        }

        @Override
        public Builder continuationToken(String continuationToken) {
            this.continuationToken = Validate.paramNotNull(continuationToken, "'continuationToken");
            return this;
        }

        @Override
        public Builder allObjects() {
            AllObjects allObjects = new AllObjects();
            this.objects = allObjects;
            return this;
        }

        @Override
        public Builder topVersions() {
            TopObjects topObjects = new TopObjects();
            this.objects = topObjects;
            return this;
        }


        @Override
        public Builder withKeys(List<String> keys) {
            Validate.paramNotNull(keys, "keys");
            // Wraps each key with the ObjectVersion constructor that takes a String and hands the
            // list to withKeyVersions, so ["a.txt", "b.txt"] becomes two ObjectVersion entries in
            // a DefinedObjects selection.
            return withKeyVersions(keys.stream().map(ObjectVersion::new).collect(Collectors.toList()));
        }

        @Override
        public Builder withKeyVersions(List<ObjectVersion> objectVersionList) {
            Validate.paramNotNull(objectVersionList, "objectVersionList");
            // A DefinedObjects built from this list alone replaces any earlier keys or prefixes
            // selection.
            this.definedObjects = DefinedObjects.builder().objects(objectVersionList).build();
            this.objects = definedObjects;
            return this;
        }


        @Override
        public Builder withPrefixes(List<String> prefix) {
            Validate.paramNotNull(prefix, "prefix");
            this.definedObjects = DefinedObjects.builder().prefixes(prefix).build();
            this.objects = definedObjects;
            return this;
        }

        @Override
        public Builder setSkipPrefixInOutput() {
            // With no earlier keys or prefixes call this does nothing; otherwise objects becomes a
            // copy of the stored DefinedObjects with the skip flag set, while definedObjects
            // itself stays without it.
            if (definedObjects != null) {
                this.objects = DefinedObjects.toBuilder(definedObjects).setSkipPrefixInOutput().build();
            }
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
        public Builder withZipPassword(String password) {
            // Stored without a check, so null clears a password set earlier.
            this.zipPassword = password;
            return this;
        }

        @Override
        public ZipMultipleObjectsRequest build() {
            // Only the selection is required here; the bucket, token and password may still be
            // unset.
            if (objects == null) {
                throw SdkLocalException.builder().message("payload must not be null").build();
            }
            return new ZipMultipleObjectsRequest(this);
        }
    }
}
