/*
 * Lists the error codes the service can report and maps a code string back to its constant. Each
 * constant's name doubles as the wire string. A static block fills a name-to-constant map once,
 * and forName looks codes up in it.
 */
package com.zoho.stratus.sdk.rest.internal;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ApiError {
    key_already_exists,
    key_name_invalid,
    key_not_found,
    metadata_too_large,
    write_in_progress,
    bucket_already_exists,
    bucket_not_found,
    bucket_policy_not_found,
    bucket_not_versioned,
    bucket_already_versioned,
    bucket_encryption_not_enabled,
    bucket_encryption_enabled,
    bucket_not_empty,
    bucket_name_invalid,
    sse_algorithm_invalid,
    sse_key_integrity_mismatch,
    sse_key_required,
    group_already_exists,
    group_not_found,
    user_already_member,
    user_not_member,
    user_not_found,
    user_part_of_org,
    user_not_admin,
    account_not_confirmed,
    user_operation_invalid,
    request_too_long,
    unknown_user_role,
    unknown_user,
    input_too_large,
    invalid_org_id,
    unknown_organization_id,
    access_forbidden,
    website_not_configured,
    policy_already_exists,
    access_policy_not_found,
    invalid_policy_structure,
    policy_already_attached,
    policy_operation_invalid,
    policy_not_configured,
    invalid_part_number,
    part_exists,
    multipart_upload_not_found,
    ongoing_multipart_upload,
    bad_request,
    invalid_request_body,
    invalid_request_parameter,
    invalid_operation,
    request_body_missing,
    checksum_mismatch,
    invalid_content_encoding,
    invalid_organization_id;

    /**
     * Keys are the exact constant names, so lookups are case-sensitive.
     */
    private static final Map<String, ApiError> ERROR_MAP = new HashMap<>();

    static {
        // Runs once at class load, so the map is complete before any forName call.
        for (final var value : EnumSet.allOf(ApiError.class)) {
            ERROR_MAP.put(value.name(), value);
        }
    }

    /**
     * Returns null for any string that matches no constant, including null itself. For example,
     * "key_not_found" gives key_not_found, while "KEY_NOT_FOUND" gives null.
     */
    public static ApiError forName(final String status) {
        return ERROR_MAP.get(status);
    }
}
