/*
 * Wraps a caller-supplied output-stream consumer as an upload source whose length, MD5, digest and
 * content encoding are fixed through the nested Builder. Each builder setter checks its argument
 * with Validate before storing it. build() copies every builder field into the final fields of a
 * new instance. content() wraps the same consumer in a new SinkBasedContent on every call.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.stratus.sdk.rest.model.Content;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.SinkBasedContent;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.IOException;

public class SinkBasedSource implements Source {
    private final ContentEncoding encoding;
    /**
     * Null unless the two-argument contentEncoding overload was given a length; the one-argument
     * overload always leaves it null.
     */
    private final Long decompressedLength;
    private final SinkBasedContent.OutputStreamConsumer outputStreamConsumer;
    /**
     * Null when size() was never called; contentLength() returns it unchanged.
     */
    private final Long sourceSize;
    private final String md5Checksum;
    private final String contentDigest;

    private SinkBasedSource(Builder builder) {
        this.outputStreamConsumer = builder.outputStreamConsumer;
        this.sourceSize = builder.sourceSize;
        this.md5Checksum = builder.md5Checksum;
        this.encoding = builder.encoding;
        this.decompressedLength = builder.decompressedLength;
        this.contentDigest = builder.contentDigest;
    }

    @Override
    public Long contentLength() {
        return this.sourceSize;
    }

    @Override
    public ContentEncoding contentEncoding() {
        return encoding;
    }

    @Override
    public Long decompressedLength() {
        return decompressedLength;
    }

    @Override
    public String contentMd5() {
        return md5Checksum;
    }

    @Override
    public String contentDigest() {
        return contentDigest;
    }

    @Override
    public Content content() throws IOException {
        // Nothing is cached, so each call builds a separate content object around the one stored
        // consumer.
        return SinkBasedContent.builder()
                               .writeTo(outputStreamConsumer)
                               .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private SinkBasedContent.OutputStreamConsumer outputStreamConsumer;
        private Long sourceSize;
        private String md5Checksum;
        private String contentDigest;
        /**
         * Starting from IDENTITY means a source built without contentEncoding() still reports an
         * encoding instead of null.
         */
        private ContentEncoding encoding = ContentEncoding.IDENTITY; // identity by default
        private Long decompressedLength;

        public Builder writeTo(SinkBasedContent.OutputStreamConsumer outputStreamConsumer) {
            this.outputStreamConsumer = Validate.paramNotNull(outputStreamConsumer, "outputStreamConsumer");
            return this;
        }

        public Builder size(Long sourceSize) {
            // longValue() unboxes before validation, so a null size throws NullPointerException
            // rather than a Validate error. The checked value is then stored boxed.
            this.sourceSize = Validate.isPositive(sourceSize.longValue(), "sourceSize");
            return this;
        }

        public Builder contentMd5(String checksum) {
            // A blank checksum is rejected, and the error names the parameter "checksum".
            this.md5Checksum = Validate.paramNotBlank(checksum, "checksum");
            return this;
        }

        public Builder contentDigest(String contentDigest) {
            this.contentDigest = Validate.paramNotBlank(contentDigest, "content-digest");
            return this;
        }

        public Builder contentEncoding(ContentEncoding contentEncoding) {
            // Passes null as the decompressed length, which isPositiveOrNull accepts. Calling this
            // after the two-argument form therefore clears a length set earlier.
            return contentEncoding(contentEncoding, null);
        }

        public Builder contentEncoding(ContentEncoding contentEncoding, Long decompressedLength) {
            // Encoding and decompressed length are assigned together, so a later call replaces
            // both values.
            this.encoding = Validate.paramNotNull(contentEncoding, "'content-encoding'");
            this.decompressedLength = Validate.isPositiveOrNull(decompressedLength, "'decompressed-length'");
            return this;
        }

        public SinkBasedSource build() {
            return new SinkBasedSource(this);
        }
    }
}
