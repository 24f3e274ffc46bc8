/*
 * Describes request content backed by an InputStream or byte array, with optional metadata:
 * length, MD5, content digest, encoding and decompressed length. The Builder validates each value
 * as it is set, and build() copies them into an immutable source. content() wraps the same stored
 * stream on every call rather than opening a new one.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.stratus.sdk.rest.model.Content;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.StreamBasedContent;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteStreamSource implements Source {
    private final InputStream source;
    /**
     * Stays null when only an InputStream was given and size() was never called.
     */
    private final Long sourceSize;
    private final String md5Checksum;
    private final String contentDigest;
    private final ContentEncoding encoding;
    /**
     * Is null unless set with the two-argument contentEncoding.
     */
    private final Long decompressedLength;


    private ByteStreamSource(Builder builder) {
        this.source = builder.source;
        this.sourceSize = builder.sourceSize;
        this.md5Checksum = builder.md5Checksum;
        this.contentDigest = builder.contentDigest;
        this.encoding = builder.encoding;
        this.decompressedLength = builder.decompressedLength;
    }

    public Long contentLength() {
        return this.sourceSize;
    }

    public ContentEncoding contentEncoding() {
        return this.encoding;
    }

    public Long decompressedLength() {
        return decompressedLength;
    }

    public String contentMd5() {
        return this.md5Checksum;
    }

    public String contentDigest() {
        return this.contentDigest;
    }

    /**
     * Every call wraps the same InputStream instance, so bytes consumed through one Content are
     * not available to the next.
     */
    public Content content() throws IOException {
        return  StreamBasedContent.builder()
                .withInputStream(this.source)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {
        private InputStream source;
        private Long sourceSize;
        private String md5Checksum;
        private String contentDigest;
        private ContentEncoding encoding;
        private Long decompressedLength;

        public Builder() {
            // Encoding defaults to IDENTITY, and contentEncoding rejects null, so the built source
            // always has an encoding.
            this.encoding = ContentEncoding.IDENTITY;
        }


        /**
         * Leaves sourceSize unchanged, so a size from an earlier byte-array call or size()
         * remains.
         */
        public Builder source(InputStream source) {
            this.source = Validate.paramNotNull(source, "source InputStream");
            return this;
        }

        public Builder source(byte[] source) {
            this.source = new ByteArrayInputStream(Validate.paramNotNull(source, "source bytes"));
            // Multiplying by 1L widens to long; a 1024-byte array records 1024, and an empty array
            // records 0.
            this.sourceSize = source.length * 1L;
            return this;
        }

        public Builder size(Long sourceSize) {
            // Unboxes with longValue(), so a null argument throws NullPointerException before
            // validation; the checked long is boxed back.
            this.sourceSize = Validate.isPositive(sourceSize.longValue(), "sourceSize");
            return this;
        }

        public Builder contentMd5(String md5Checksum) {
            this.md5Checksum = Validate.paramNotBlank(md5Checksum, "checksum");
            return this;
        }

        public Builder contentDigest(String contentDigest) {
            this.contentDigest = Validate.paramNotBlank(contentDigest, "content-digest");
            return this;
        }

        public Builder contentEncoding(ContentEncoding encoding) {
            // Also resets decompressedLength to null.
            return contentEncoding(encoding, null);
        }

        public Builder contentEncoding(ContentEncoding encoding, Long decompressedLength) {
            this.encoding = Validate.paramNotNull(encoding, "'content-encoding'");
            // Null is accepted and means the decompressed length is unknown.
            this.decompressedLength =  Validate.isPositiveOrNull(decompressedLength, "'decompressed-length'");
            return this;
        }

        public ByteStreamSource build() {
            return new ByteStreamSource(this);
        }
    }
}
