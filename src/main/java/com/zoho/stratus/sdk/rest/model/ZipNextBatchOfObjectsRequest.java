/*
 * Request for a further batch of a zip, built from the ZipObjectsResponse of the previous call
 * plus an optional password. toZipObjectsRequest turns it into a ZipMultipleObjectsRequest builder
 * with the same bucket, the previous continuation token and the same kind of selection, and passes
 * the password only when the previous response says one is needed. previousZip has to be set
 * before toZipObjectsRequest is called: build does not check it, and a null previousZip makes the
 * first getter call throw NullPointerException.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Validate;

public class ZipNextBatchOfObjectsRequest extends StratusRequest {

    private final ZipObjectsResponse previousZip;

    private final String zipPassword;

    public ZipNextBatchOfObjectsRequest(BuilderImpl builder) {
        super(builder);
        this.previousZip = builder.previousZip;
        this.zipPassword = builder.zipPassword;
    }

    public ZipObjectsResponse getPreviousZip() {
        return previousZip;
    }

    /**
     * Organization id and override configuration of this request are not carried over; the
     * returned builder holds only bucket, token, selection and possibly password, so the caller
     * sets the rest before build.
     */
    public ZipMultipleObjectsRequest.Builder toZipObjectsRequest() {
        ZipMultipleObjectsRequest.Builder builder = ZipMultipleObjectsRequest.builder()
                .bucketName(previousZip.getBucketName())
                .continuationToken(previousZip.getContinuationToken());
        if (previousZip.getObjects() instanceof AllObjects) {
            builder.allObjects();
        }
        else if (previousZip.getObjects() instanceof TopObjects) {
            builder.topVersions();
        }
        else {
            // Any selection that is neither AllObjects nor TopObjects lands here and is cast to
            // DefinedObjects, a null one included.
            Objects objects = previousZip.getObjects();
            DefinedObjects definedObjects = (DefinedObjects) objects;
            if (definedObjects.getObjectKeys() != null && !definedObjects.getObjectKeys().isEmpty()) {
                builder.withKeyVersions(definedObjects.getObjectKeys());
            }
            if (definedObjects.getPrefixes() != null && !definedObjects.getPrefixes().isEmpty()) {
                builder.withPrefixes(definedObjects.getPrefixes());
                // The skip flag is copied only for a single prefix: one prefix such as logs/ with
                // the flag set keeps it, while two prefixes drop it; the call follows withPrefixes
                // so the builder has a selection to rebuild.
                if (definedObjects.isSkipPrefixInOutput() && definedObjects.getPrefixes().size() == 1) {
                    builder.setSkipPrefixInOutput();
                }
            }
        }
        // When no password is required the stored one is ignored, and when one is required a null
        // stored password is passed on as is.
        if (previousZip.isPasswordRequired()) {
            builder.withZipPassword(zipPassword);
        }
        return builder;
    }

    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }


    public interface Builder extends StratusRequest.Builder {
        Builder previousZip(ZipObjectsResponse previousZippedObjects);

        @Override
        Builder organizationId(String id);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        Builder withZipPassword(String password);

        @Override
        ZipNextBatchOfObjectsRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private ZipObjectsResponse previousZip;

        private String zipPassword;

        private BuilderImpl() {

        }

        private BuilderImpl(ZipNextBatchOfObjectsRequest model) {
            super(model);
            this.previousZip = model.previousZip;
            this.zipPassword = model.zipPassword;
        }

        @Override
        public Builder previousZip(ZipObjectsResponse previousZippedObjects) {
            this.previousZip = Validate.paramNotNull(previousZippedObjects, "'zipMultipleObjects'");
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
            this.zipPassword = password;
            return this;
        }

        @Override
        public ZipNextBatchOfObjectsRequest build() {
            return new ZipNextBatchOfObjectsRequest(this);
        }
    }
}
