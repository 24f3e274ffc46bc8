/*
 * Immutable reply to opening a multipart upload. Jackson builds it through the annotated
 * constructor, mapping "bucket", "key" and "upload_id" onto the three fields; a property missing
 * from the JSON leaves its field null. The upload id is the value the parts are later sent with.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

/**
 * A multipart upload the service opened: the parts are sent with its upload id.
 */
public class MultipartInitializeResponse implements JsonPojo {
    private final String bucketName;
    private final String key;
    private final String uploadId;

    public MultipartInitializeResponse(@JsonProperty("bucket") String bucketName,
                                       @JsonProperty("key") String key,
                                       @JsonProperty("upload_id") String uploadId) {
        this.bucketName = bucketName;
        this.key = key;
        this.uploadId = uploadId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getUploadId() {
        return uploadId;
    }
}
