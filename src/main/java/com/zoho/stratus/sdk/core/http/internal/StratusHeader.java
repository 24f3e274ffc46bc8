/*
 * Holds the names of the service's HTTP headers as string constants, so every use refers to a
 * single spelling for each header.
 */
package com.zoho.stratus.sdk.core.http.internal;

public final class StratusHeader {
    public static final String SERVER_REQUEST_ID = "x-sts-request-id";
    public static final String CANNED_POLICY = "canned-policy";
    public static final String INDEXING = "indexing";
    public static final String PREVIEW = "preview";
    public static final String VERSIONING = "versioning";
    public static final String PARTITIONING = "partitioning";
    public static final String DEFAULT_ENCRYPTION = "default-encryption";
    public static final String COMPRESS = "compress";
    public static final String TRANSCODING_LENGTH = "transcoding-length";
    public static final String DECOMPRESSED_LENGTH = "decompressed-length";
    public static final String STORAGE_CLASS = "storage-class";
    public static final String EXPIRES_AFTER = "expires-after";
    public static final String EXPIRES_ON = "expires-on";
    public static final String USER_META = "x-user-meta";
    public static final String VERSION_ID = "version-id";
    public static final String RETRIEVE_METADATA = "retrieve-meta";
    public static final String OVERWRITE = "overwrite";
    public static final String OVERWRITE_USER_META = "overwrite-user-meta";
    /**
     * Unlike the other names, this one is capitalized. HTTP treats header names
     * case-insensitively, so casing should not matter wherever headers are matched by that
     * standard.
     */
    public static final String CONTINUATION_TOKEN = "Continuation-Token";
    public static final String TASK_ID = "task-id";
    public static final String COMPRESS_TYPE = "compress-type";
    /**
     * Like USER_META and X_CONTENT_DIGEST_MODE, this name carries an x- prefix, while most others
     * here have none.
     */
    public static final String ZIP_PASSWORD = "x-zip-password";
    /**
     * The customer-supplied encryption trio is algorithm, key and the key's SHA-256. The same trio
     * is repeated below with source- and destination- prefixes, and each prefixed trio has to stay
     * consistent within itself.
     */
    public static final String SSE_CUSTOMER_ALGORITHM = "sse-customer-algorithm";
    public static final String SSE_CUSTOMER_KEY = "sse-customer-key";
    public static final String SSE_CUSTOMER_KEY_SHA256 = "sse-customer-key-sha256";
    public static final String SOURCE_SSE_CUSTOMER_ALGORITHM = "source-sse-customer-algorithm";
    public static final String SOURCE_SSE_CUSTOMER_KEY = "source-sse-customer-key";
    public static final String SOURCE_SSE_CUSTOMER_KEY_SHA256 = "source-sse-customer-key-sha256";

    public static final String DESTINATION_SSE_CUSTOMER_ALGORITHM = "destination-sse-customer-algorithm";
    public static final String DESTINATION_SSE_CUSTOMER_KEY = "destination-sse-customer-key";
    public static final String DESTINATION_SSE_CUSTOMER_KEY_SHA256 = "destination-sse-customer-key-sha256";

    /**
     * Pairs the digest header name with the x- prefixed header that names the digest mode.
     */
    public static final String CONTENT_DIGEST = "content-digest";
    public static final String X_CONTENT_DIGEST_MODE = "x-content-digest-mode";

}
