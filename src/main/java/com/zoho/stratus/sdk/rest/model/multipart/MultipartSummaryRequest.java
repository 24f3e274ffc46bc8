/*
 * Describes the request that fetches the status and parts of an ongoing multipart upload. The
 * upload is identified only by the MultipartInitializeResponse obtained when it was started,
 * alongside the organization id and override configuration inherited from StratusRequest. It is
 * created through builder() or toBuilder(), and its single field is copied once in the
 * constructor.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Validate;

@Immutable
public class MultipartSummaryRequest extends StratusRequest {
    private final MultipartInitializeResponse multipartInitializeResponse;

    public MultipartSummaryRequest(BuilderImpl builder) {
        super(builder);
        this.multipartInitializeResponse = builder.multipartInitializeResponse;
    }

    public MultipartInitializeResponse getMultipartInitializeResponse() {
        return multipartInitializeResponse;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    /**
     * Redeclares the inherited setters with this Builder as the return type, so chaining after
     * organizationId or overrideConfiguration can still reach multipartInitializeResponse.
     */
    public interface Builder extends StratusRequest.Builder {

        Builder multipartInitializeResponse(MultipartInitializeResponse multipartInitializeResponse);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        MultipartSummaryRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private MultipartInitializeResponse multipartInitializeResponse;

        /**
         * Private, so the builder is reached only through builder() or toBuilder().
         */
        private BuilderImpl() {}

        private BuilderImpl(MultipartSummaryRequest model) {
            super(model);
            this.multipartInitializeResponse = model.multipartInitializeResponse;
        }

        @Override
        public Builder multipartInitializeResponse(MultipartInitializeResponse multipartInitializeResponse) {
            // Checked by Validate.paramNotNull. build() repeats no check, so omitting this call
            // yields a request holding null.
            this.multipartInitializeResponse = Validate.paramNotNull(multipartInitializeResponse, "'multipart initialize response'");
            return this;
        }

        @Override
        public Builder organizationId(String organizationId) {
            super.organizationId(organizationId);
            return this;
        }

        @Override
        public Builder overrideConfiguration(RequestOverrideConfiguration requestOverrideConfiguration) {
            super.overrideConfiguration(requestOverrideConfiguration);
            return this;
        }

        @Override
        public MultipartSummaryRequest build() {
            return new MultipartSummaryRequest(this);
        }
    }
}
