/*
 * Holds one stored object as returned to a caller: its bucket, key and version, an open content
 * stream, and header-style metadata such as type, size, range, encoding, language, checksums,
 * caching and timestamps. Values are gathered on the mutable Builder and copied once into final
 * fields by the private constructor, so an instance's fields cannot be reassigned after build().
 * The builder validates nothing, so every field except contentLanguage is null unless it was set.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.io.ContentInputStream;

import java.time.ZonedDateTime;
import java.util.Locale;

public final class StratusObject {

    private final String bucketName;
    private final String key;
    private final String versionId;
    /**
     * The stream is held by reference, and the getter hands out this same object on every call, so
     * reading through one reference advances it for every holder.
     */
    private final ContentInputStream objectContent;
    private final String eTag;
    private final String contentMd5;
    private final String contentDigest;
    private final String contentType;
    private final String contentRange;
    /**
     * Boxed, so the size can be absent (null), which is distinct from a zero-length object.
     */
    private final Long size;
    /**
     * Defaults to Locale.ENGLISH through the builder when contentLanguage is never called.
     */
    private final Locale contentLanguage;
    private final ContentEncoding contentEncoding;
    private final String contentDisposition;
    private final String cacheControl;
    private final ZonedDateTime expiresOn;
    private final ZonedDateTime lastModified;
    /**
     * User metadata is kept as a single string and is not split into pairs here.
     */
    private final String userMetadata;

    /**
     * Each builder value is copied across once, so later builder changes do not affect an object
     * already built, though the stream object itself is shared.
     */
    private StratusObject(Builder builder) {
        this.bucketName = builder.bucketName;
        this.key = builder.key;
        this.versionId = builder.versionId;
        this.objectContent = builder.objectContent;
        this.size = builder.size;
        this.contentType = builder.contentType;
        this.contentLanguage = builder.contentLanguage;
        this.contentDisposition = builder.contentDisposition;
        this.contentEncoding = builder.contentEncoding;
        this.contentRange = builder.contentRange;
        this.cacheControl = builder.cacheControl;
        this.eTag = builder.eTag;
        this.contentMd5 = builder.contentMd5;
        this.contentDigest = builder.contentDigest;
        this.expiresOn = builder.expiresOn;
        this.lastModified = builder.lastModified;
        this.userMetadata = builder.userMetadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getVersionId() {
        return versionId;
    }

    public ContentInputStream getContentStream() {
        return objectContent;
    }


    public Long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public ContentEncoding getContentEncoding() {
        return contentEncoding;
    }

    public String getContentRange() {
        return contentRange;
    }

    public Locale getContentLanguage() {
        return contentLanguage;
    }

    public String getEtag() {
        return eTag;
    }

    public String getContentMd5() {
        return contentMd5;
    }

    public String getContentDigest() {
        return contentDigest;
    }

    public String getCacheControl() {
        return cacheControl;
    }

    public ZonedDateTime getExpiresOn() {
        return expiresOn;
    }

    /**
     * True whenever an expiry time was set; it does not compare that time with the current clock.
     */
    public boolean hasExpiration() {
        return expiresOn != null;
    }

    public ZonedDateTime getLastModified() {
        return lastModified;
    }

    public String getUserMetadata() {
        return userMetadata;
    }

    @Override
    public String toString() {
        // Prints every field, using the stream's own toString rather than its content, and shows
        // null for unset values.
        return "{" +
                "bucketName='" + bucketName + '\'' +
                ", key='" + key + '\'' +
                ", versionId='" + versionId + '\'' +
                ", objectContent=" + objectContent +
                ", eTag='" + eTag + '\'' +
                ", contentMd5='" + contentMd5 + '\'' +
                ", contentDigest='" + contentDigest + '\'' +
                ", contentType='" + contentType + '\'' +
                ", contentRange='" + contentRange + '\'' +
                ", size=" + size +
                ", contentLanguage=" + contentLanguage +
                ", contentEncoding=" + contentEncoding +
                ", contentDisposition='" + contentDisposition + '\'' +
                ", cacheControl='" + cacheControl + '\'' +
                ", expiresOn=" + expiresOn +
                ", lastModified=" + lastModified +
                ", userMetadata=" + userMetadata +
                '}';
    }

    /**
     * Mutable collector for StratusObject; each setter overwrites the previous value and returns
     * the same builder for chaining, and one builder can produce several objects that share the
     * same stream.
     */
    public static final class Builder {
        private String bucketName;
        private String key;
        private String versionId;
        private ContentInputStream objectContent;
        private String eTag;
        private String contentMd5;
        private String contentDigest;
        private Long size;
        private String contentType;
        private String contentDisposition;
        private ContentEncoding contentEncoding;
        private String cacheControl;
        private String contentRange;
        /**
         * A preset default; passing null to contentLanguage replaces it with null.
         */
        private Locale contentLanguage = Locale.ENGLISH;
        private ZonedDateTime expiresOn;
        private ZonedDateTime lastModified;
        private String userMetadata;

        private Builder() {
        }

        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder contentStream(ContentInputStream objectInputStream) {
            this.objectContent = objectInputStream;
            return this;
        }

        public Builder versionId(String versionId) {
            this.versionId = versionId;
            return this;
        }

        public Builder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        /**
         * Stores the value as given; no checksum is computed or verified here.
         */
        public Builder contentMd5(String cmd5) {
            this.contentMd5 = cmd5;
            return this;
        }

        public Builder contentDigest(String contentDigest) {
            this.contentDigest = contentDigest;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Accepts null, and negative values are not rejected.
         */
        public Builder size(Long size) {
            this.size = size;
            return this;
        }

        public Builder contentLanguage(Locale contentLanguage) {
            this.contentLanguage = contentLanguage;
            return this;
        }

        public Builder contentDisposition(String contentDisposition) {
            this.contentDisposition = contentDisposition;
            return this;
        }

        public Builder contentEncoding(ContentEncoding contentEncoding) {
            this.contentEncoding = contentEncoding;
            return this;
        }

        public Builder contentRange(String contentRange) {
            this.contentRange = contentRange;
            return this;
        }

        public Builder cacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }

        /**
         * Stored as given; hasExpiration() later reports whether this value is non-null.
         */
        public Builder expiresOn(ZonedDateTime expires) {
            this.expiresOn = expires;
            return this;
        }

        public Builder lastModified(ZonedDateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder userMetadata(String userMetadata) {
            this.userMetadata = userMetadata;
            return this;
        }

        /**
         * No field is required, so build() on a fresh builder gives an object whose fields are all
         * null except contentLanguage.
         */
        public StratusObject build() {
            return new StratusObject(this);
        }
    }
}
