/*
 * Holds only static string constants, each naming one API operation, grouped by area. The areas
 * are organizations and their users, groups and buckets, policies, per-bucket settings, objects,
 * group membership, trusted signers, pre-signed URLs, and website, lifecycle and edge-cache
 * configuration. The values are plain snake_case keys. They are not generated from the constant
 * names, and several differ from them, so code must refer to the constants rather than rebuild the
 * strings.
 */
package com.zoho.stratus.sdk.rest;

public final class ApiName {
    /**
     * Organization lifecycle, membership, invitation and import operations.
     */
    public static final String CREATE_ORG = "create_organization";
    public static final String LIST_ORGS = "list_organizations";
    public static final String CLOSE_ORG = "close_organization";
    public static final String ADD_ORG_USERS = "add_organization_users";
    public static final String INVITE_ORG_USERS = "invite_organization_users";
    public static final String REINVITE_ORG_USERS = "reinvite_organization_users";
    public static final String GET_USER_INVITATIONS = "get_user_invitations";
    public static final String DELETE_USER_INVITATIONS = "delete_user_invitations";
    public static final String LIST_ORG_USERS = "list_organization_users";
    /**
     * The value abbreviates "organization" to "org", unlike ADD_ORG_USERS and LIST_ORG_USERS
     * above, whose values spell it out.
     */
    public static final String REMOVE_ORG_USERS = "remove_org_users";
    public static final String SET_DEFAULT_ORG = "set_default_org";
    /**
     * Unlike the rest of the class, this value contains a hyphen, so it cannot be derived from the
     * constant name by lowercasing.
     */
    public static final String LIST_INTERNAL_ORGS = "list_internal-orgs";
    public static final String REMOVE_ADMIN = "remove_admin";
    public static final String INITIATE_IMPORT = "initiate_import";
    public static final String IMPORT_STATUS = "import_status";

    /**
     * Listing and creation operations for groups and buckets. LIST_BUCKET_IN_BATCHES is a separate
     * key from LIST_BUCKETS.
     */
    public static final String LIST_GROUPS = "list_groups";
    public static final String LIST_BUCKETS = "list_buckets";
    public static final String LIST_BUCKET_IN_BATCHES = "list_bucket_in_batches";
    public static final String CREATE_GROUP = "create_group";
    public static final String DELETE_GROUP = "delete_group";

    /**
     * Bucket create, delete and head operations.
     */
    public static final String CREATE_BUCKET = "create_bucket";
    public static final String DELETE_BUCKET = "delete_bucket";
    public static final String HEAD_BUCKET = "head_bucket";

    /**
     * Object listing and the bucket- and identity-policy write operations.
     */
    public static final String LIST_OBJECTS = "list_objects";
    public static final String PUT_POLICY = "put_policy";
    public static final String PUT_IDENTITY_POLICY = "put_identity_policy";
    public static final String LIST_IDENTITY_POLICIES = "list_identity_policies";
    public static final String UPDATE_IDENTITY_POLICY = "update_identity_policy";

    /**
     * Policy read and delete operations. Bucket-policy and identity-policy keys are kept distinct.
     */
    public static final String GET_POLICY = "get_policy";
    public static final String GET_IDENTITY_POLICY = "get_identity_policy";
    public static final String DELETE_IDENTITY_POLICY = "delete_identity_policy";
    public static final String DELETE_BUCKET_POLICY = "delete_bucket_policy";

    /**
     * The constant name is plural ("USERS"), but its value is singular ("user").
     */
    public static final String ATTACH_POLICY_TO_USERS = "attach_policy_to_user";
    public static final String REMOVE_POLICY_FROM_USER = "remove_policy_from_user";

    /**
     * Each per-bucket setting below has its own put/get plus a delete, suspend or remove key, and
     * the verb differs between settings.
     */
    public static final String PUT_CORS = "put_cors";
    public static final String GET_CORS = "get_cors";
    public static final String DELETE_CORS = "delete_cors";

    public static final String PUT_CSP = "put_csp";
    public static final String GET_CSP = "get_csp";
    public static final String DELETE_CSP = "delete_csp";

    public static final String PUT_ROUTING_RULES = "put_routing_rules";
    public static final String GET_ROUTING_RULES = "get_routing_rules";
    public static final String DELETE_ROUTING_RULES = "delete_routing_rules";

    public static final String PUT_VERSIONING = "put_versioning";
    public static final String GET_VERSIONING = "get_versioning";
    public static final String SUSPEND_VERSIONING = "suspend_versioning";

    /**
     * The third value in this group is not the lowercased constant name, so it must be used
     * exactly as written.
     */
    public static final String PUT_OBJECTS_PREVIEWING = "put_objects_previewing";
    public static final String GET_OBJECTS_PREVIEWING = "get_objects_previewing";
    public static final String SUSPEND_OBJECTS_PREVIEWING = "suspend_objects_previwing";

    public static final String PUT_ENCRYPTION = "put_encryption";
    public static final String GET_ENCRYPTION = "get_encryption";
    public static final String REMOVE_ENCRYPTION = "remove_encryption";

    public static final String PUT_INDEXING = "put_indexing";
    public static final String GET_INDEXING = "get_indexing";
    public static final String SUSPEND_INDEXING = "suspend_indexing";

    /**
     * The read key here is "get_notification", not "get_bucket_notification", although the put and
     * delete keys include "bucket".
     */
    public static final String PUT_BUCKET_NOTIFICATION = "put_bucket_notification";
    public static final String GET_NOTIFICATION = "get_notification";
    public static final String DELETE_BUCKET_NOTIFICATION = "delete_bucket_notification";

    public static final String PUT_BUCKET_INACTIVE_RETENTION = "put_bucket_inactive_retention";
    public static final String GET_BUCKET_INACTIVE_RETENTION = "get_bucket_inactive_retention";
    public static final String DELETE_BUCKET_INACTIVE_RETENTION = "delete_bucket_inactive_retention";

    /**
     * Single-object operations, including zip extraction and delete-status queries.
     * DELETE_OBJECTS_STATUS and DELETE_OBJECT_STATUS are separate keys.
     */
    public static final String PUT_OBJECT = "put_object";
    public static final String GET_OBJECT = "get_object";
    public static final String HEAD_OBJECT = "head_object";
    public static final String ZIP_EXTRACT = "zip_extract";
    public static final String ZIP_EXTRACT_STATUS = "zip_extract_status";
    public static final String DELETE_OBJECTS_STATUS = "delete_objects_status";
    public static final String DELETE_OBJECT_STATUS = "delete_object_status";

    public static final String ZIP_MULTIPLE_OBJECTS = "zip_multiple_objects";
    public static final String LIST_VERSIONS = "list_versions";
    public static final String DELETE_OBJECT = "delete_object";

    /**
     * Object rename and copy operations, plus metadata and cache-control updates.
     */
    public static final String RENAME_OBJECT = "rename_object";
    public static final String COPY_OBJECT = "copy_object";
    public static final String UPDATE_USER_META = "update_user_meta";
    public static final String DELETE_USER_META = "delete_user_meta";
    public static final String UPDATE_CACHE_CONTROL = "update_cache_control";

    public static final String DELETE_OBJECTS = "delete_objects";
    /**
     * The value says "objects" while the constant name says "OBJECT".
     */
    public static final String COPY_OBJECT_ACROSS_BUCKETS = "copy_objects_across_buckets";
    public static final String RESTORE_OBJECT = "restore_object";
    /**
     * The constant is singular ("OBJECT") and the value plural ("objects").
     */
    public static final String RESTORE_MULTIPLE_OBJECT = "restore_multiple_objects";
    public static final String GET_TRASHED_OBJECTS = "get_trashed_objects";
    public static final String MULTIPART_UPLOAD = "multipart_upload";
    public static final String COPY_OBJECT_STATUS = "copy_object_status";
    /**
     * The value shortens "metadata" to "meta".
     */
    public static final String GET_OBJECT_METADATA = "get_object_meta";

    /**
     * Group membership operations, policy listings and group details.
     */
    public static final String ADD_GROUP_USERS = "add_group_users";
    public static final String REMOVE_GROUP_USERS = "remove_group_users";
    public static final String LIST_GROUP_USERS = "list_group_users";
    public static final String LIST_USER_POLICIES = "list_user_policies";
    public static final String LIST_GROUP_POLICIES = "list_group_policies";
    public static final String RENAME_GROUP = "rename_group";
    public static final String GET_GROUP_DETAILS = "get_group_details";

    /**
     * Policy attachment to groups, the group counterpart of ATTACH_POLICY_TO_USERS.
     */
    public static final String ATTACH_POLICY_TO_GROUPS = "attach_policy_to_groups";
    public static final String REMOVE_POLICY_FROM_GROUPS = "remove_policy_from_groups";

    /**
     * Trusted-signer create, read, list and delete operations.
     */
    public static final String CREATE_TRUSTED_SIGNER = "create_trusted_signer";
    public static final String GET_TRUSTED_SIGNER = "get_trusted_signer";
    public static final String LIST_TRUSTED_SIGNERS = "list_trusted_signers";
    public static final String DELETE_TRUSTED_SIGNER = "delete_trusted_signer";

    /**
     * Changing an organization's admin or owner.
     */
    public static final String UPDATE_ORGANIZATION_ADMIN = "update_organization_admin";
    public static final String UPDATE_ORGANIZATION_OWNER = "update_organization_owner";

    //Pre-signed url
    public static final String PRE_SIGN_URL = "pre_signed_url";
    // Put website configuration
    public static final String PUT_WEBSITE_CONFIGURATION = "put_website_configuration";
    /**
     * Website configuration also has an update key alongside put, unlike most settings above.
     */
    public static final String UPDATE_WEBSITE_CONFIGURATION = "update_website_configuration";
    public static final String GET_WEBSITE_CONFIGURATION = "get_website_configuration";
    public static final String DELETE_WEBSITE_CONFIGURATION = "delete_website_configuration";

    // Lifecycle configuration
    public static final String PUT_LIFECYCLE_CONFIGURATION = "put_lifecycle_configuration";
    /**
     * Lifecycle configuration has separate put, get, update and delete keys.
     */
    public static final String GET_LIFECYCLE_CONFIGURATION = "get_lifecycle_configuration";
    public static final String UPDATE_LIFECYCLE_CONFIGURATION = "update_lifecycle_configuration";
    public static final String DELETE_LIFECYCLE_CONFIGURATION = "delete_lifecycle_configuration";

    // Edge-cache configuration
    public static final String PUT_EDGE_CACHE_CONFIGURATION = "put_edge_cache_configuration";
    /**
     * Edge-cache configuration follows the same four-key pattern as lifecycle configuration.
     */
    public static final String GET_EDGE_CACHE_CONFIGURATION = "get_edge_cache_configuration";
    public static final String UPDATE_EDGE_CACHE_CONFIGURATION = "update_edge_cache_configuration";
    public static final String DELETE_EDGE_CACHE_CONFIGURATION = "delete_edge_cache_configuration";


}
