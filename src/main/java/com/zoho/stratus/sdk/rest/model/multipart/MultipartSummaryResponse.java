/*
 * Holds the reply that describes a multipart upload: bucket, key, upload id, status and the list
 * of parts received so far. Jackson builds it through the annotated constructor, mapping the JSON
 * fields bucket, key, upload_id, status and parts onto the final fields.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.List;

public class MultipartSummaryResponse implements JsonPojo {
    private final String bucketName;
    private final String key;
    private final String uploadId;
    private final MultipartSummaryResponseStatus status;
    private final List<PartInfo> partInfoList;

    public MultipartSummaryResponse(@JsonProperty("bucket") String bucketName,
                                    @JsonProperty("key") String key,
                                    @JsonProperty("upload_id") String uploadId,
                                    @JsonProperty("status") MultipartSummaryResponseStatus status,
                                    @JsonProperty("parts") List<PartInfo> partInfos) {
        this.bucketName = bucketName;
        this.key = key;
        this.uploadId = uploadId;
        this.status = status;
        // The list is stored as passed and the getter returns that same reference.
        partInfoList = partInfos;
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

    public MultipartSummaryResponseStatus getStatus() {
        return status;
    }

    public List<PartInfo> getPartInfoList() {
        return partInfoList;
    }

}
