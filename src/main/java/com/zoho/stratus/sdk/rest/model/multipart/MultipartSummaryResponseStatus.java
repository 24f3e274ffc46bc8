package com.zoho.stratus.sdk.rest.model.multipart;

/**
 * The state of a multipart upload.
 */
public enum MultipartSummaryResponseStatus {
    pending,
    completed
}
