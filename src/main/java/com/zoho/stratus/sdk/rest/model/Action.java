package com.zoho.stratus.sdk.rest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Actions that policies can name. The constant names are the exact strings written by
 * ActionSerializer and looked up by fromValue, so renaming one changes the wire value. AllActions
 * is written as "*".
 */
public enum Action {
    /** Any API action. */
    AllActions,
    /** The ListAllMyBuckets API  */
    ListAllMyBuckets,
    /** The CreateBucket API */
    CreateBucket,
    /** The AddUser API */
    AddUser,
    /** The RemoveUser API */
    RemoveUser,
    /** The ListUsers API */
    ListUsers,
    /** The ListGroups API */
    ListGroups,
    /** The ListGroupsForUser API */
    ListGroupsForUser,
    /** The CreateGroup API */
    CreateGroup,
    /** The GetGroup API */
    GetGroup,
    /** The DeleteGroup API */
    DeleteGroup,
    /** The GetGroupPolicy API */
    GetGroupPolicy,
    /** The AddUserToGroup API */
    AddUserToGroup,
    /** The RemoveUserFromGroup API */
    RemoveUserFromGroup,
    /** The UpdateGroup API */
    UpdateGroup,
    /** The ListPolicies API */
    ListPolicies,
    /** The ListUserPolicies API */
    ListUserPolicies,
    /** The ListGroupPolicies API */
    ListGroupPolicies,
    /** The CreatePolicy API */
    CreatePolicy,
    /** The GetPolicy API */
    GetPolicy,
    /** The DeletePolicy API */
    DeletePolicy,
    /** The PutGroupPolicy API */
    PutGroupPolicy,
    /** The DeleteGroupPolicy API */
    DeleteGroupPolicy,
    /** The PutUserPolicy API */
     PutUserPolicy,
    /** The DeleteUserPolicy API */
    DeleteUserPolicy,
    /** The HeadBucket API  */
    HeadBucket,
    /** The DeleteBucket API  */
    DeleteBucket,
    /** The ListBucket API */
    ListBucket,
    /** The PutBucketVersioning API  */
    PutBucketVersioning,
    /** The GetBucketVersioning API  */
    GetBucketVersioning,
    /** The ListBucketVersions API  */
    ListBucketVersions,
    /** The PutEncryptionConfiguration API  */
    PutEncryptionConfiguration,
    /** The GetEncryptionConfiguration API  */
    GetEncryptionConfiguration,
    /** The PutBucketCORS API  */
    PutBucketCORS,
    /** The GetBucketCORS API  */
    GetBucketCORS,
    /** The PutBucketCsp API  */
    PutBucketCsp,
    /** The GetBucketCsp API  */
    GetBucketCsp,
    /** The DeleteBucketCsp API  */
    DeleteBucketCsp,
    /** The PutBucketPolicy API  */
    PutBucketPolicy,
    /** The GetBucketPolicy API  */
    GetBucketPolicy,
    /** The DeleteBucketPolicy API  */
    DeleteBucketPolicy,
    /** The GetBucketMetrics API  */
    GetBucketMetrics,
    /** The PutBucketIndexing API  */
    PutBucketIndexing,
    /** The GetBucketIndexing API  */
    GetBucketIndexing,
    /** The RestoreMultipleObjects API  */
    RestoreMultipleObjects,
    /** The PutBucketNotification API  */
    PutBucketNotification,
    /** The GetBucketNotification API  */
    GetBucketNotification,
    /** The DeleteBucketNotification API  */
    DeleteBucketNotification,
    /** The PutBucketRoutingRule API  */
    PutBucketRoutingRule,
    /** The GetBucketRoutingRule API  */
    GetBucketRoutingRule,
    /** The DeleteBucketRoutingRule API  */
    DeleteBucketRoutingRule,
    /** The PutObjectPreview API  */
    PutObjectPreview,
    /** The GetObjectPreview API  */
    GetObjectPreview,
    /** The PutObject API  */
    PutObject,
    /** The GetObject API  */
    GetObject,
    /** The GetObjectVersion API  */
    GetObjectVersion,
    /** The DeleteObject API  */
    DeleteObject,
    /** The DeleteObjectVersion API  */
    DeleteObjectVersion,
        /** The RestoreObject API  */
    RestoreObject;


    /**
     * Built once from values() in the static initializer and only read afterwards.
     */
    private static final Map<String, Action> ACTIONS = new HashMap<>();

    static {
        for (Action action : Action.values()) {
            ACTIONS.put(action.name(), action);
        }
    }

    /**
     * Unlike valueOf, this returns null for null or an unknown name instead of throwing. Matching
     * is case-sensitive.
     */
    public static Action fromValue(String value) {
        return value != null ? ACTIONS.get(value) : null;
    }

}
