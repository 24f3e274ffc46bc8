/*
 * Holds query-parameter names as string constants. The text values, mostly camelCase, differ from
 * their constant names in several places, so the value is what a request must match.
 */
package com.zoho.stratus.sdk.core.http.internal;

public class StratusQueryParameter {
    public static final String ORGANIZATION_ID = "organizationId";
    public static final String ZAID = "zaid";
    /**
     * SIGN is the only value here that starts with a capital letter, so it is distinct from a
     * lowercase sign.
     */
    public static final String SIGN = "Sign";
    /**
     * The sts-prefixed names group the date, expires-after, signature and policy values, kept
     * apart from the plain SIGN key above.
     */
    public static final String STS_DATE = "stsDate";
    public static final String STS_EXPIRES_AFTER = "stsExpiresAfter";
    public static final String STS_SIGNATURE = "stsSignature";
    public static final String STS_POLICY = "stsPolicy";
    public static final String OBJECTS = "objects";
    public static final String POLICY = "policy";
    public static final String CORS = "cors";
    public static final String CSP = "csp";
    public static final String METRICS = "metrics";
    public static final String METRICS_TYPE = "metricsType";
    public static final String TRASH = "trash";
    public static final String RESTORE = "restore";
    /**
     * VERSIONING and INDEXING have the same text as the header constants of the same names but are
     * separate values, so changing one does not change the other.
     */
    public static final String VERSIONING = "versioning";
    public static final String ENCRYPTION = "encryption";
    public static final String ROUTING_RULE = "routingRule";
    public static final String ZIP = "zip";
    public static final String ZIP_EXTRACT = "zipExtract";
    public static final String INDEXING = "indexing";
    public static final String INTERNAL = "internal";
    public static final String DESTINATION_PATH = "destPath";
    public static final String FORCE = "force";
    public static final String VERSION_ID = "versionId";
    public static final String PREFIX = "prefix";
    /**
     * Spelled continuationToken here but Continuation-Token as a header, so the two constants are
     * not interchangeable.
     */
    public static final String CONTINUATION_TOKEN = "continuationToken";
    public static final String MAX_KEYS = "maxKeys";
    public static final String MAX_BUCKETS = "maxBuckets";
    public static final String MAX_VERSIONS = "maxVersions";
    public static final String SORT_BY = "sortBy";
    public static final String ORDER_BY = "orderBy";
    public static final String AFTER_EPOCH_MILLI = "afterEpochMilli";
    public static final String CONTAINS = "contains";
    public static final String RESPONSE_CONTENT_TYPE = "responseContentType";
    public static final String RESPONSE_CONTENT_LANGUAGE = "responseContentLanguage";
    public static final String RESPONSE_CONTENT_DISPOSITION = "responseContentDisposition";
    public static final String RESPONSE_CACHE_CONTROL = "responseCacheControl";
    public static final String VERSIONS = "versions";
    public static final String METADATA = "metadata";
    public static final String RENAME_TO = "renameTo";
    public static final String COPY = "copy";
    public static final String COPY_TO = "copyTo";
    public static final String CACHE_CONTROL = "cacheControl";
    public static final String TTL = "ttl";
    public static final String RESET_EXPIRY = "resetExpiry";
    public static final String APPLY_ALL = "applyAll";


    public static final String MULTIPART = "multipart";
    public static final String UPLOAD_ID = "uploadId";
    public static final String PART_NUMBER = "partNumber";
    public static final String COMPLETE_MULTIPART = "completeMultipart";
    public static final String MULTIPART_SUMMARY = "multipartSummary";
    public static final String NOTIFICATION = "notification";
    /**
     * The value is userMail, without the Id suffix that its constant name has.
     */
    public static final String USER_MAIL_ID = "userMail";
    public static final String USER_ZUID = "userZUID";
    public static final String FOLDER_LEVEL = "folderLevel";
    /**
     * The value is taskId here but task-id in StratusHeader.
     */
    public static final String TASK_ID = "taskId";
    public static final String WEBSITE = "website";
    public static final String DELETE_ALL_VERSIONS = "deleteAllVersions";
    public static final String EXTRACT_AND_UPLOAD = "extractAndUpload";
    public static final String APPLY_BEFORE_DATE = "applyBeforeDate";
    public static final String LIFECYCLE = "lifecycle";
    public static final String INACTIVE_RETENTION = "inactiveRetention";
    public static final String PURGE = "purge";
    public static final String SYNC_MODE = "syncMode";
    /**
     * The only hyphenated value in this class; the rest are camelCase or single words.
     */
    public static final String EDGE_CACHE = "edge-cache";
    public static final String DELIMITER = "delimiter";
    public static final String META = "meta";
    public static final String INCLUDE_DELETE_MARKERS = "includeDeleteMarkers";

    /**
     * The constant is named BUCKET_NAME, but its text is just bucket.
     */
    public static final String BUCKET_NAME = "bucket";
}
