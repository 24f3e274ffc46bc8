/*
 * Describes one object or object version in a listing, created by Jackson from the annotated
 * constructor. The constructor maps the snake_case JSON names onto final fields. It parses
 * last_modified with a fixed day-month-year, 12-hour pattern into a Date, and turns the type
 * string into a KeyType, using file when the type is absent. uploadedAt stays a raw string. The
 * getters return the stored values.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.annotations.Immutable;

import java.util.Date;

@Immutable
public class ObjectSummary {
    private final String key;
    private final String versionId;
    private final String eTag;
    /**
     * A boxed Long, but it is always filled from a primitive long, so getSize() never returns
     * null.
     */
    private final Long size;
    private final Date lastModified;
    private final String storageClass;
    private final KeyType keyType;
    private final String contentType;
    private final String encryptionType;
    private final String uploadedBy;
    private final String uploadedAt;
    private final String resourceId;
    private final boolean deleteMarker;

    /**
     * size and delete_marker are primitives, so when they are absent from the JSON they become 0
     * and false. last_modified must follow the pattern day-month-year, then a 12-hour clock with
     * an AM/PM marker.
     */
    public ObjectSummary(@JsonProperty("key") String key,
                         @JsonProperty("version_id") String versionId,
                         @JsonProperty("etag") String etag, @JsonProperty("size") long size,
                         @JsonProperty("last_modified") @JsonFormat(shape = JsonFormat.Shape.STRING,
                                 pattern = "dd-MM-yyyy hh:mm:ss a") Date lastModified,
                         @JsonProperty("storage_class") String storageClass,
                         @JsonProperty("type") String keyType,
                         @JsonProperty("encryption_type") String encryptionType,
                         @JsonProperty("uploaded_by") String uploadedBy,
                         @JsonProperty("uploaded_at") String uploadedAt,
                         @JsonProperty("resource_id") String resourceId,
                         @JsonProperty("content_type") String contentType,
                         @JsonProperty("delete_marker") boolean deleteMarker){
        this.key = key;
        this.versionId = versionId;
        // The field is eTag, the JSON name is etag and the getter is getEtag, so a rename has to
        // keep all three in step.
        this.eTag = etag;
        this.size = size;
        this.lastModified = lastModified;
        this.storageClass = storageClass;
        // A null or absent type becomes KeyType.file; any other string goes unchanged to
        // KeyType.valueOf, so the JSON text must be a name that method accepts.
        if (java.util.Objects.isNull(keyType)) {
            this.keyType = KeyType.file;
        } else {
            this.keyType = KeyType.valueOf(keyType);
        }
        this.contentType = contentType;
        this.encryptionType = encryptionType;
        this.uploadedBy = uploadedBy;
        this.uploadedAt = uploadedAt;
        this.resourceId = resourceId;
        this.deleteMarker = deleteMarker;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public String getUploadedAt() {
        return uploadedAt;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getKey() {
        return key;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getEtag() {
        return eTag;
    }

    public Long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isDeleteMarker() {
        return deleteMarker;
    }
}
