/*
 * Describes request content read from a file, with optional length, MD5, content digest, encoding
 * and decompressed length. The Builder gathers these values. At build() it can compute an MD5 hex
 * of the file when neither checksum nor digest was supplied, and it falls back to File.length()
 * for the size. content() opens a new FileInputStream on each call, so the file is read afresh
 * every time.
 */
package com.zoho.stratus.sdk.io;

import com.zoho.stratus.sdk.rest.model.Content;
import com.zoho.stratus.sdk.rest.model.ContentEncoding;
import com.zoho.stratus.sdk.rest.model.StreamBasedContent;
import com.zoho.stratus.sdk.utils.Md5;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSource implements Source {
    private final File source;
    private final Long size;
    private final String md5Checksum;
    private final String contentDigest;
    private final ContentEncoding encoding;
    private final Long decompressedLength;

    /**
     * Only the file is null-checked here; the other values are stored as given and may be null.
     */
    public FileSource(File source, Long size, String checksum, String contentDigest, ContentEncoding encoding, Long decompressedLength) {
        this.source = Validate.paramNotNull(source, "source file");
        this.size = size;
        this.md5Checksum = checksum;
        this.encoding = encoding;
        this.decompressedLength = decompressedLength;
        this.contentDigest = contentDigest;
    }

    public Long contentLength() {
        return this.size;
    }

    public ContentEncoding contentEncoding() {
        return encoding;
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
     * Throws FileNotFoundException, an IOException, when the file is missing or unreadable at call
     * time rather than at build time.
     */
    public Content content() throws IOException {
        return StreamBasedContent.builder()
                .withInputStream(new FileInputStream(this.source))
                .build();
    }

    public static Builder builder(File source) {
        return new Builder(source);
    }

    /**
     *
     * @param source File to send as content of the request
     *
     * @return FileSource based on the file param passed, size, checksum
     */
    public static FileSource build(File source) {
        // Uses builder defaults: no MD5 calculation, IDENTITY encoding and the file's own length.
        return builder(source).build();
    }

    public static class Builder {
        private final File source;
        private Long contentLength;
        private String contentMd5;
        private String contentDigest;
        /**
         * Defaults to false, so MD5 is computed only when this is switched on.
         */
        private boolean calculateMd5Checksum;
        private ContentEncoding encoding;
        private Long decompressedLength;

        /**
         * The file is not checked here; a null file fails in build(), either on source.length() or
         * in the FileSource null check.
         */
        private Builder(File source) {
            this.encoding = ContentEncoding.IDENTITY;
            this.source = source;
        }

        public Builder size(Long contentLength) {
            // Null clears an earlier size so build() falls back to the file's length.
            this.contentLength = Validate.isPositiveOrNull(contentLength, "'content-length'");
            return this;
        }

        public Builder contentMD5(String md5) {
            // Only null is rejected here.
            this.contentMd5 = Validate.paramNotNull(md5, "'content-md5'");
            return this;
        }

        public Builder contentDigest(String contentDigest) {
            this.contentDigest = Validate.paramNotNull(contentDigest, "'content-digest'");
            return this;
        }

        public Builder calculateMd5Checksum(boolean status) {
            this.calculateMd5Checksum = status;
            return this;
        }

        public Builder contentEncoding(ContentEncoding encoding) {
            return contentEncoding(encoding, null);
        }

        /**
         * The decompressed length may be null.
         */
        public Builder contentEncoding(ContentEncoding encoding, Long decompressedLength) {
            this.encoding = Validate.paramNotNull(encoding, "'content-encoding'");
            this.decompressedLength =  Validate.isPositiveOrNull(decompressedLength, "'decompressed-length'");
            return this;
        }

        public FileSource build() {
            // Computation happens only when the flag is on and neither a digest nor an MD5 was
            // supplied. builder(f).calculateMd5Checksum(true).build() hashes the file, but adding
            // contentDigest(...) skips the hashing.
            if (Strings.isEmpty(this.contentDigest) && Strings.isEmpty(this.contentMd5) && this.calculateMd5Checksum) {
                // Reads the whole file to hash it, so build() cost grows with file size.
                this.contentMd5 = Md5.hex(this.source.toPath());
            }
            // Without size(), a 2048-byte file records 2048. File.length() returns 0 for a file
            // that does not exist.
            return new FileSource(this.source, this.contentLength == null ?this.source.length() :this.contentLength, this.contentMd5, this.contentDigest, this.encoding, this.decompressedLength);
        }
    }
}
