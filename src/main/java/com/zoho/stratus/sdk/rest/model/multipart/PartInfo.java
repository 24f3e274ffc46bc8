/*
 * Holds one uploaded part as listed in a multipart summary. Jackson maps the JSON fields
 * part_number, size and uploaded_at onto it, and all three stay strings as received, with no
 * parsing.
 */
package com.zoho.stratus.sdk.rest.model.multipart;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

public class PartInfo implements JsonPojo {
    private final String partNumber;
    private final String size;
    private final String uploadedAt;

    public PartInfo(@JsonProperty("part_number") String partNumber,
                    @JsonProperty("size") String size,
                    @JsonProperty("uploaded_at") String uploadedAt) {
        this.partNumber = partNumber;
        this.size = size;
        this.uploadedAt = uploadedAt;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getSize() {
        return size;
    }

    public String getUploadedAt() {
        return uploadedAt;
    }

}
