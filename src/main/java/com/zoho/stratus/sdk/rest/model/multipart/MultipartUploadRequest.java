/*
 * Describes the request that sends one part of a multipart upload. It names the upload through its
 * MultipartInitializeResponse and holds a part number, content type and language, the part's data
 * as a Source, a replace-existing flag and optional customer encryption parameters. Four builder
 * setters (raw Source, byte array, InputStream, File) write the same source field, so the last one
 * called decides the content. Of these, only the File path checks its input against the file
 * system and asks for an MD5 checksum. build() copies the builder's values without further checks.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.io.ByteStreamSource;
import com.zoho.stratus.sdk.io.FileSource;
import com.zoho.stratus.sdk.io.Source;
import com.zoho.stratus.sdk.rest.model.SseCustomerEncryptionParams;
import com.zoho.stratus.sdk.rest.model.StratusRequest;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@Immutable
public class MultipartUploadRequest extends StratusRequest {
    private final MultipartInitializeResponse multipartInitializeResponse;

    /**
     * A primitive int, so it is 0 when partNumber() is never called. No range check is applied
     * anywhere in this class.
     */
    private final int partNumber;
    private final String contentType;
    private final String contentLanguage;
    /**
     * Shared target of contentSource, contentBytes, contentByteStream and contentFile. Calling
     * contentBytes and then contentFile keeps only the file source.
     */
    private final Source source;
    private final boolean replaceExisting;
    private final SseCustomerEncryptionParams sseCustomerEncryptionParams;

    public MultipartUploadRequest(BuilderImpl builder) {
        super(builder);
        this.partNumber = builder.partNumber;
        this.multipartInitializeResponse = builder.multipartInitializeResponse;
        this.contentType = builder.contentType;
        this.contentLanguage = builder.contentLanguage;
        this.source = builder.source;
        this.replaceExisting = builder.replaceExisting;
        this.sseCustomerEncryptionParams = builder.sseCustomerEncryptionParams;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public MultipartInitializeResponse getMultipartInitializeResponse() {
        return multipartInitializeResponse;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentLanguage() {
        return contentLanguage;
    }

    public Source getContentSource() {
        return source;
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

    public interface Builder extends StratusRequest.Builder {
        Builder multipartInitializeResponse(MultipartInitializeResponse multipartInitializeResponse);

        Builder partNumber(int partNumber);

        Builder contentType(String contentType);

        Builder contentLanguage(String contentLanguage);

        Builder contentSource(Source source);

        Builder contentBytes(byte[] bytes);

        Builder contentByteStream(InputStream stream);

        Builder contentFile(File file);

        Builder replaceExisting();

        Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams);

        @Override
        Builder organizationId(String organizationId);

        @Override
        Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

        @Override
        MultipartUploadRequest build();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {
        private MultipartInitializeResponse multipartInitializeResponse;
        private int partNumber;
        private String contentType;
        private String contentLanguage;
        private Source source;
        private boolean replaceExisting = false;
        private SseCustomerEncryptionParams sseCustomerEncryptionParams;

        /**
         * Private, so builders come only from builder() or toBuilder().
         */
        private BuilderImpl() {}

        private BuilderImpl(MultipartUploadRequest model) {
            super(model);
            this.partNumber = model.partNumber;
            this.multipartInitializeResponse = model.multipartInitializeResponse;
            this.contentType = model.contentType;
            this.contentLanguage = model.contentLanguage;
            this.source = model.source;
            this.replaceExisting = model.replaceExisting;
            this.sseCustomerEncryptionParams = model.sseCustomerEncryptionParams;
        }

        @Override
        public Builder partNumber(int partNumber) {
            this.partNumber = partNumber;
            return this;
        }

        @Override
        public Builder contentType(String contentType) {
            this.contentType = Validate.paramNotBlank(contentType, "content-type");
            return this;
        }

        @Override
        public Builder contentLanguage(String contentLanguage) {
            this.contentLanguage = Validate.paramNotNull(contentLanguage, "'content-language'");
            return this;
        }


        @Override
        public Builder contentSource(Source source) {
            // Stores the caller's Source as is after a Validate.paramNotNull check, with no MD5
            // option set here.
            this.source = Validate.paramNotNull(source, "'ContentSource'");
            return this;
        }

        @Override
        public Builder contentBytes(byte[] bytes) {
            // The array is checked before the wrap, then wrapped in a ByteStreamSource.
            Validate.paramNotNull(bytes, "'content'");
            this.source = ByteStreamSource.builder()
                    .source(bytes)
                    .build();
            return this;
        }

        @Override
        public Builder contentByteStream(InputStream stream) {
            // The stream is wrapped as given. Nothing is read here, so reading happens wherever
            // the Source is consumed later.
            this.source = ByteStreamSource.builder()
                    .source(Validate.paramNotNull(stream, "'source stream'"))
                    .build();
            return this;
        }

        @Override
        public Builder contentFile(File file) {
            Validate.paramNotNull(file, "'content file'");
            // Files.isRegularFile is false for directories and for paths that do not exist, so
            // both raise SdkLocalException with the absolute path in the message before any source
            // is built.
            if (!Files.isRegularFile(file.toPath())) {
                throw SdkLocalException.builder()
                        .message(file.getAbsolutePath() + " is not a regular file")
                        .build();
            }
            // The File form is the only content setter that turns on MD5 checksum calculation for
            // its source.
            this.source = FileSource.builder(file)
                    .calculateMd5Checksum(true)
                    .build();
            return this;
        }

        @Override
        public Builder replaceExisting() {
            this.replaceExisting = true;
            return this;
        }

        @Override
        public Builder multipartInitializeResponse(MultipartInitializeResponse multipartInitializeResponse) {
            this.multipartInitializeResponse = Validate.paramNotNull(multipartInitializeResponse, "'multipart initialize response'");
            return this;
        }

        @Override
        public Builder sseCustomerEncryptionParams(SseCustomerEncryptionParams sseCustomerEncryptionParams) {
            this.sseCustomerEncryptionParams = sseCustomerEncryptionParams;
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
        public MultipartUploadRequest build() {
            // Performs no checks. A builder with no source or no initialize response yields a
            // request with those fields null, and one without partNumber() yields part 0.
            return new MultipartUploadRequest(this);
        }
    }
}
