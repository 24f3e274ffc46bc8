/*
 * Describes the request that finishes a multipart upload. It carries the
 * MultipartInitializeResponse returned when the upload was started, a replace-existing flag and
 * optional customer encryption parameters, on top of the organization id and override
 * configuration that StratusRequest keeps. A request is built from a BuilderImpl, reached through
 * builder() or toBuilder(), and its constructor copies each field into a final field once.
 * toBuilder() copies the values back into a fresh builder, so a variant can be derived from an
 * existing request without changing it.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.SseCustomerEncryptionParams;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class MultipartCompleteRequest extends StratusRequest {
    private final MultipartInitializeResponse multipartInitializeResponse;
    private final boolean replaceExisting;
    private final SseCustomerEncryptionParams sseCustomerEncryptionParams;

    /**
     * Copies the builder's values at this moment, so setter calls made on the same builder
     * afterwards do not reach this request.
     */
    public MultipartCompleteRequest(BuilderImpl builder) {
        super(builder);
        this.multipartInitializeResponse = builder.multipartInitializeResponse;
        this.replaceExisting = builder.replaceExisting;
        this.sseCustomerEncryptionParams = builder.sseCustomerEncryptionParams;
    }

    public MultipartInitializeResponse getMultipartInitializeResponse() {
        return multipartInitializeResponse;
    }

    public boolean replaceExisting() {
        return replaceExisting;
    }

    public SseCustomerEncryptionParams getSseCustomerEncryptionParams() {
        return sseCustomerEncryptionParams;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Redeclares the inherited organizationId and overrideConfiguration setters with this Builder
     * as the return type. That way a chain such as builder().organizationId(id).replaceExisting()
     * keeps access to the multipart setters.
     */
    public interface Builder extends StratusRequest.Builder {
        Builder multipartInitializeResponse(MultipartInitializeResponse multipartInitializeResponse);

        Builder replaceExisting();

        Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        MultipartCompleteRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private MultipartInitializeResponse multipartInitializeResponse;
        /**
         * Starts false, and replaceExisting() can only switch it on. Once set, or once copied by
         * toBuilder(), it stays true for every request built from that chain.
         */
        private boolean replaceExisting = false;
        private SseCustomerEncryptionParams sseCustomerEncryptionParams;

        public BuilderImpl() {}

        public BuilderImpl(MultipartCompleteRequest model) {
            super(model);
            this.multipartInitializeResponse = model.multipartInitializeResponse;
            this.replaceExisting = model.replaceExisting;
            this.sseCustomerEncryptionParams = model.sseCustomerEncryptionParams;
        }

        @Override
        public Builder multipartInitializeResponse(MultipartInitializeResponse multipartInitializeResponse) {
            // Passed through Validate.paramNotNull before it is stored. build() does not check
            // this field, so a builder on which it was never called yields a request whose
            // initialize response is null.
            this.multipartInitializeResponse = Validate.paramNotNull(multipartInitializeResponse, "'multipart initialize response'");
            return this;
        }

        @Override
        public Builder replaceExisting() {
            this.replaceExisting = true;
            return this;
        }

        @Override
        public Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams) {
            // Not validated, so passing null clears params set earlier.
            this.sseCustomerEncryptionParams = sseCustomerEncryptionParams;
            return this;
        }

        @Override
        public MultipartCompleteRequest.Builder organizationId(String organizationId) {
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public MultipartCompleteRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration) {
            super.overrideConfiguration(overrideConfiguration);
            return this;
        }

        @Override
        public MultipartCompleteRequest build() {
            return new MultipartCompleteRequest(this);
        }
    }
}
