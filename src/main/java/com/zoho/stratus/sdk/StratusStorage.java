package com.zoho.stratus.sdk;

import com.zoho.stratus.sdk.annotations.Beta;
import com.zoho.stratus.sdk.core.exception.SdkException;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.core.json.JsonException;
import com.zoho.stratus.sdk.io.Sink;
import com.zoho.stratus.sdk.rest.model.AddOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.AddUsersToGroupsRequest;
import com.zoho.stratus.sdk.rest.model.AttachPoliciesToGroups;
import com.zoho.stratus.sdk.rest.model.AttachPolicyToUsersRequest;
import com.zoho.stratus.sdk.rest.model.Bucket;
import com.zoho.stratus.sdk.rest.model.BucketEncryption;
import com.zoho.stratus.sdk.rest.model.BucketInactiveRetentionInfo;
import com.zoho.stratus.sdk.rest.model.BucketIndexing;
import com.zoho.stratus.sdk.rest.model.BucketListing;
import com.zoho.stratus.sdk.rest.model.BucketMetricsResult;
import com.zoho.stratus.sdk.rest.model.BucketNotification;
import com.zoho.stratus.sdk.rest.model.BucketVersioning;
import com.zoho.stratus.sdk.rest.model.CORSConfiguration;
import com.zoho.stratus.sdk.rest.model.CloseOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.CopyObjectAcrossBuckets;
import com.zoho.stratus.sdk.rest.model.CopyObjectRequest;
import com.zoho.stratus.sdk.rest.model.CopyObjectStatus;
import com.zoho.stratus.sdk.rest.model.CopyObjectStatusRequest;
import com.zoho.stratus.sdk.rest.model.CopyObjectTaskResponse;
import com.zoho.stratus.sdk.rest.model.CreateBucketRequest;
import com.zoho.stratus.sdk.rest.model.CreateGroupRequest;
import com.zoho.stratus.sdk.rest.model.CreateOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.CreateTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.DeleteBucketRequest;
import com.zoho.stratus.sdk.rest.model.DeleteGroupRequest;
import com.zoho.stratus.sdk.rest.model.DeleteIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectStatus;
import com.zoho.stratus.sdk.rest.model.DeleteObjectStatusRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectTaskResponse;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsStatus;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsStatusRequest;
import com.zoho.stratus.sdk.rest.model.DeleteObjectsTask;
import com.zoho.stratus.sdk.rest.model.DeleteTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.DeleteUserInvitationRequest;
import com.zoho.stratus.sdk.rest.model.DeleteUserMetaDataRequest;
import com.zoho.stratus.sdk.rest.model.DeleteWebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketMetricsRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.GetGroupDetailsRequest;
import com.zoho.stratus.sdk.rest.model.GetIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectMetadataRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectMetadataResponse;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.GetObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.GetOrganizationUserInvitationsRequest;
import com.zoho.stratus.sdk.rest.model.GetTrustedSignerRequest;
import com.zoho.stratus.sdk.rest.model.GetWebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.Group;
import com.zoho.stratus.sdk.rest.model.GroupPolicy;
import com.zoho.stratus.sdk.rest.model.GroupsListing;
import com.zoho.stratus.sdk.rest.model.HeadBucketRequest;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.ImportStatus;
import com.zoho.stratus.sdk.rest.model.ImportStatusRequest;
import com.zoho.stratus.sdk.rest.model.ImportTask;
import com.zoho.stratus.sdk.rest.model.InitiateImportRequest;
import com.zoho.stratus.sdk.rest.model.Invitations;
import com.zoho.stratus.sdk.rest.model.InviteUsersToOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.ListBucketsInBatches;
import com.zoho.stratus.sdk.rest.model.ListBucketsRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupPoliciesRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupUsersRequest;
import com.zoho.stratus.sdk.rest.model.ListGroupsRequest;
import com.zoho.stratus.sdk.rest.model.ListIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.ListInternalOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfBucketsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfObjectsRequestV2;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListNextBatchOfVersionsRequest;
import com.zoho.stratus.sdk.rest.model.ListObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.ListOrganizationsRequest;
import com.zoho.stratus.sdk.rest.model.ListTrashedObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ListTrustedSignersRequest;
import com.zoho.stratus.sdk.rest.model.ListUserPoliciesRequest;
import com.zoho.stratus.sdk.rest.model.ListVersionsRequest;
import com.zoho.stratus.sdk.rest.model.ObjectListing;
import com.zoho.stratus.sdk.rest.model.ObjectListingV2;
import com.zoho.stratus.sdk.rest.model.ObjectsPreviewing;
import com.zoho.stratus.sdk.rest.model.Organization;
import com.zoho.stratus.sdk.rest.model.OrganizationUser;
import com.zoho.stratus.sdk.rest.model.Policy;
import com.zoho.stratus.sdk.rest.model.PutBucketCorsRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketInactiveRetentionRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketNotificationRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketPolicyRequest;
import com.zoho.stratus.sdk.rest.model.PutBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.PutIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;
import com.zoho.stratus.sdk.rest.model.PutObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.ReInviteUsersToOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.RemoveAdminRequest;
import com.zoho.stratus.sdk.rest.model.RemoveBucketEncryptionRequest;
import com.zoho.stratus.sdk.rest.model.RemoveOrganizationUsersRequest;
import com.zoho.stratus.sdk.rest.model.RemovePoliciesFromGroups;
import com.zoho.stratus.sdk.rest.model.RemovePolicyFromUsersRequest;
import com.zoho.stratus.sdk.rest.model.RemoveUsersFromGroupRequest;
import com.zoho.stratus.sdk.rest.model.RenameGroupRequest;
import com.zoho.stratus.sdk.rest.model.RenameObjectRequest;
import com.zoho.stratus.sdk.rest.model.RestoreMultipleObjectsRequest;
import com.zoho.stratus.sdk.rest.model.RestoreMultipleObjectsResponse;
import com.zoho.stratus.sdk.rest.model.RestoreObjectRequest;
import com.zoho.stratus.sdk.rest.model.SetDefaultOrganizationRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;
import com.zoho.stratus.sdk.rest.model.SuspendBucketIndexingRequest;
import com.zoho.stratus.sdk.rest.model.SuspendBucketVersioningRequest;
import com.zoho.stratus.sdk.rest.model.SuspendObjectsPreviewingRequest;
import com.zoho.stratus.sdk.rest.model.TrustedSigner;
import com.zoho.stratus.sdk.rest.model.UpdateCacheControlRequest;
import com.zoho.stratus.sdk.rest.model.UpdateIdentityPolicyRequest;
import com.zoho.stratus.sdk.rest.model.UpdateOrganizationAdminRequest;
import com.zoho.stratus.sdk.rest.model.UpdateOrganizationOwnerRequest;
import com.zoho.stratus.sdk.rest.model.UpdateUserMetadataRequest;
import com.zoho.stratus.sdk.rest.model.UserInGroup;
import com.zoho.stratus.sdk.rest.model.UserPolicy;
import com.zoho.stratus.sdk.rest.model.VersionListing;
import com.zoho.stratus.sdk.rest.model.WebsiteConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractStatus;
import com.zoho.stratus.sdk.rest.model.ZipExtractStatusRequest;
import com.zoho.stratus.sdk.rest.model.ZipExtractTask;
import com.zoho.stratus.sdk.rest.model.ZipMultipleObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ZipNextBatchOfObjectsRequest;
import com.zoho.stratus.sdk.rest.model.ZipObjectsResponse;
import com.zoho.stratus.sdk.rest.model.csp.CspConfiguration;
import com.zoho.stratus.sdk.rest.model.csp.DeleteBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.csp.GetBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.csp.PutBucketCspRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.DeleteEdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.EdgeCacheConfiguration;
import com.zoho.stratus.sdk.rest.model.edgecache.EdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.edgecache.GetEdgeCacheConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.DeleteLifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.GetLifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.lifecycle.LifecycleConfiguration;
import com.zoho.stratus.sdk.rest.model.lifecycle.LifecycleConfigurationRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartCompleteRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartInitializeRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartInitializeResponse;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartSummaryRequest;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartSummaryResponse;
import com.zoho.stratus.sdk.rest.model.multipart.MultipartUploadRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignParam;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignPolicyRequest;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignPolicyResponse;
import com.zoho.stratus.sdk.rest.model.presignedurl.PreSignUrlResponse;
import com.zoho.stratus.sdk.rest.model.website.WebsiteConfiguration;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * 
 * The Zoho Stratus Storage client interface.
 * 
 */
public interface StratusStorage extends Closeable {

    /**
     * Organization creation.
     *
     * @param createOrgRequest create organization request
     * @return Organization output
     */

    Organization createOrganization(CreateOrganizationRequest createOrgRequest) throws SdkException;

    /**
     * List organizations by user.
     *
     * @param listOrganizationsRequest list organization request
     * @return List of  Organization
     */

    List<Organization> listOrganizations(ListOrganizationsRequest listOrganizationsRequest) throws SdkException;

    /**
     * List internal organizations.
     * 
     * @param listInternalOrganizationRequest list internal organization request
     * @return List of Organization
     */

    List<Organization> listInternalOrganizations(ListInternalOrganizationRequest listInternalOrganizationRequest) throws SdkException;

    /**
     * Set the organization as default organization for authenticated user.
     *
     * @param setDefaultOrganizationRequest set default organization request
     */

    void setDefaultOrganization(SetDefaultOrganizationRequest setDefaultOrganizationRequest) throws SdkException;

    /**
     * Update user as admin for organization.
     *
     * @param updateAdminRequest update admin request
     */

    void updateOrganizationAdmin(UpdateOrganizationAdminRequest updateAdminRequest) throws SdkException;

    /**
     * Update organization owner.
     *
     * @param updateOwnerRequest update owner request
     */
    void updateOrganizationOwner(UpdateOrganizationOwnerRequest updateOwnerRequest) throws SdkException;

    /**
     * Close organization.
     *
     * @param closeOrganizationRequest close organization
     */

    void closeOrganization(CloseOrganizationRequest closeOrganizationRequest) throws SdkException;

    /**
     * Add users to the organization.
     *
     * @param addUsersRequest add users request
     */

    void addOrganizationUsers(AddOrganizationUsersRequest addUsersRequest) throws SdkException;

    /**
     * Invite new users to the organization.
     *
     * @param inviteUserRequest invite user request
     */
    void inviteUsersToOrganization(InviteUsersToOrganizationRequest inviteUserRequest) throws SdkException;

    /**
     * Re-invite the users to the organization.
     *
     * @param reInviteUserRequest reinvite user request
     */

    void reInviteUsersToOrganization(ReInviteUsersToOrganizationRequest reInviteUserRequest) throws SdkException;

    /**
     * Get all users whose invitation is in pending state.
     *
     * @param getUserInviteRequest get organization invites request
     * @return List of invitation
     */

    List<Invitations> getOrganizationUserInvitations(GetOrganizationUserInvitationsRequest getUserInviteRequest) throws SdkException;

    /**
     * Delete invitation of the users.
     *
     * @param deleteInviteRequest delete organization invite request
     */

    void deleteOrganizationInvitations(DeleteUserInvitationRequest deleteInviteRequest) throws SdkException;

    /**
     * List all members in the organization.
     *
     * @param listUsersRequest list users request
     * @return List of organization user
     */

    List<OrganizationUser> listOrganizationUsers(ListOrganizationUsersRequest listUsersRequest) throws SdkException;

    /**
     * Remove users from organization.
     *
     * @param deleteUsersInput delete users from organization request
     */
    void removeOrganizationUsers(RemoveOrganizationUsersRequest deleteUsersInput) throws SdkException;

    /**
     * Remove admin role from the users.
     *
     * @param removeAdminRequest remove admin request
     */

    void removeAdmin(RemoveAdminRequest removeAdminRequest) throws SdkException;

    /**
     * Create a group.
     *
     * @param createGroupRequest create group request
     * @return created group details
     */

    GroupsListing createGroup(CreateGroupRequest createGroupRequest) throws SdkException;

    /**
     * Get group details.
     *
     * @param getGroupDetailsRequest get group details request
     * @return group details
     */

    GroupsListing getGroupDetails(GetGroupDetailsRequest getGroupDetailsRequest) throws SdkException;

    /**
     * Update the group name.
     *
     * @param groupInput rename group request
     * @return response of the group rename API
     */

    Group renameGroup(RenameGroupRequest groupInput) throws SdkException;

    /**
     * List all groups of the organization.
     *
     * @param listGroupsRequest list groups request
     * @return List of groups
     */

    List<GroupsListing> listGroups(ListGroupsRequest listGroupsRequest) throws SdkException;

    /**
     * Delete Groups in an Organization.
     *
     * @param deleteGroupsRequest delete group request
     */

    void deleteGroup(DeleteGroupRequest deleteGroupsRequest) throws SdkException;

    /**
     * Add users to multiple groups.
     *
     * @param addUsersToGroupsRequest add users to groups request
     */

    void addUsersToGroups(AddUsersToGroupsRequest addUsersToGroupsRequest) throws SdkException, IOException;

    /**
     * Attach Group Policy To multiple Users.
     *
     * @param attachPolicyToUsersRequest attach policy to users request
     */

    void attachPolicyToUsers(AttachPolicyToUsersRequest attachPolicyToUsersRequest) throws StratusServiceException, IOException;

    /**
     * List all users in a group.
     *
     * @param listgroupUsersRequest list users in a group request
     * @return List of users
     */

    List<UserInGroup> listGroupUsers(ListGroupUsersRequest listgroupUsersRequest) throws SdkException;

    /**
     * List all policies associated with the user.
     *
     * @param listuserPolicyRequest List user policy request
     * @return List of user policy
     */

    List<UserPolicy> listUserPolicy(ListUserPoliciesRequest listuserPolicyRequest) throws SdkException;

    /**
     * List all policies associated with the group.
     *
     * @param listGroupPoliciesRequest list group policy request
     * @return List of group policy
     */

    List<GroupPolicy> listGroupPolicies(ListGroupPoliciesRequest listGroupPoliciesRequest) throws SdkException;

    /**
     * Remove Users From Multiple Groups.
     *
     * @param removeUsersFromGroupsRequest Remove Users From Multiple Groups request
     */

    void removeUsersFromGroups(RemoveUsersFromGroupRequest removeUsersFromGroupsRequest) throws StratusServiceException;

    /**
     * remove Group Policy from multiple User.
     *
     * @param removePolicyFromUsersRequest remove Group Policy from multiple User Request.
     */

    void removePolicyFromUsers(RemovePolicyFromUsersRequest removePolicyFromUsersRequest) throws StratusServiceException;

    /**
     * removes group policy from multiple groups.
     *
     * @param removePolicyFromGroups removes group policy from multiple groups request.
     */

    void removePolicyFromGroups(RemovePoliciesFromGroups removePolicyFromGroups) throws StratusServiceException;

    /**
     * Attach group policy to multiple Groups.
     *
     * @param addPoliciesRequest Attach Group Policy To Multiple Groups Request.
     */

    void attachPolicyToGroups(AttachPoliciesToGroups addPoliciesRequest) throws StratusServiceException;

    /**
     * Create Trusted Signer.
     *
     * @param createTrustedSignerRequest create trusted signer request
     */
    void createTrustedSigner(CreateTrustedSignerRequest createTrustedSignerRequest) throws SdkException;

    /**
     * Get Public key of a Trusted Signer in PEM format.
     *
     * @param getTrustedSignerRequest get trusted signer request
     * @return PEM format of the trusted signer
     */
    TrustedSigner getTrustedSigner(GetTrustedSignerRequest getTrustedSignerRequest) throws SdkException, IOException;

    /**
     * List all the Trusted signers.
     *
     * @param listTrustedSignersRequest list trusted signers request
     * @return List of trusted signers
     */

    List<TrustedSigner> listTrustedSigners(ListTrustedSignersRequest listTrustedSignersRequest) throws SdkException;

    /**
     * Delete Trusted Signer.
     *
     * @param deleteTrustedSignerRequest delete trusted signer request
     */

    void deleteTrustedSigner(DeleteTrustedSignerRequest deleteTrustedSignerRequest) throws SdkException;

    /**
     * Create a Bucket.
     *
     * @param createBucketRequest the create bucket request
     * @return The bucket
     */
    Bucket createBucket(CreateBucketRequest createBucketRequest) throws SdkException;

    /**
     * Create a Bucket.
     *
     * @param bucketName the bucket name to be created
     * @return The bucket
     */
    default Bucket createBucket(String bucketName) throws StratusServiceException {
        // Builds a request with only the bucket name set and delegates to the request-based
        // overload, so every other creation option keeps the CreateBucketRequest builder default.
        // Callers needing other options must build the request themselves. The bucket name goes to
        // the builder unchanged, with no trimming or check here, and any rejection comes from the
        // builder or the implementation. The throws clause names StratusServiceException while the
        // delegate declares SdkException; under Java's checked-exception rules the two must stay
        // compatible, so changing either declaration means revisiting this default. An
        // implementation that overrides the request-based method changes this method's behaviour
        // too, since nothing else happens here.
        return createBucket(CreateBucketRequest.builder().bucketName(bucketName).build());
    }

    /**
     * Delete a Bucket.
     *
     * @param deleteBucketRequest the delete bucket request
     */
    void deleteBucket(DeleteBucketRequest deleteBucketRequest) throws SdkException;

    /**
     * Delete a Bucket.
     *
     * @param bucketName the bucket name
     */
    default void deleteBucket(String bucketName) throws StratusServiceException {
        // Same pattern as the createBucket shortcut: only the bucket name is set on
        // DeleteBucketRequest, so any other delete options stay at the builder defaults. The call
        // adds no handling of its own; whatever the request-based overload throws reaches the
        // caller unchanged. It returns nothing, so any outcome beyond an exception is visible only
        // by calling headBucket afterwards. The throws clause must stay compatible with the
        // delegate's SdkException declaration for this default to compile.
        deleteBucket(DeleteBucketRequest.builder().bucketName(bucketName).build());
    }

    /**
     * Retrieve Bucket Details (head Bucket API).
     *
     * @param headBucketRequest the head bucket request
     * @return Bucket if it exists, or `Optional.empty()` if not found
     */
    Optional<Bucket> headBucket(HeadBucketRequest headBucketRequest) throws SdkException;

    /**
     * Retrieve Bucket Details (head Bucket API).
     *
     * @param bucketName the bucket name
     * @return Bucket if it exists, or `Optional.empty()` if not found
     */
    default Optional<Bucket> headBucket(String bucketName) throws StratusServiceException {
        // The Optional from the request-based overload is passed back as is, neither unwrapped nor
        // mapped, so the not-found case stays an empty value rather than an exception. Callers
        // must test for presence before reading the bucket. As with the other shortcuts, only the
        // bucket name is set on the request and all other HeadBucketRequest fields keep their
        // builder defaults. The throws clause must stay compatible with the SdkException declared
        // by the method it calls.
        return headBucket(HeadBucketRequest.builder().bucketName(bucketName).build());
    }

    /**
     * List all Buckets in the Zoho Stratus Storage Service.
     *
     * @param listBucketsRequest list buckets request
     * @return The paginated bucket list
     */
    List<Bucket> listBuckets(ListBucketsRequest listBucketsRequest) throws SdkException;

    /**
     * This is to get list of buckets along with metrics.
     *
     * @param getBucketMetricsRequest get bucket metrics request
     * @return metrics of all the buckets
     */
    BucketMetricsResult getBucketMetrics(GetBucketMetricsRequest getBucketMetricsRequest) throws SdkException;

    /**
     * Adds CORS configuration on a bucket.
     *
     * @param putBucketCorsRequest put bucket CORS request
     */
    void putCorsConfiguration(PutBucketCorsRequest putBucketCorsRequest) throws SdkException;

    /**
     * Access CORS configured on a bucket.
     *
     * @param getBucketCorsRequest get bucket CORS request
     * @return CORS configuration of given bucket.
     */
    CORSConfiguration getCorsConfiguration(GetBucketCorsRequest getBucketCorsRequest) throws SdkException;

    /**
     * Configure the Content-Security-Policy HTTP headers for a bucket.
     *
     * @param putCspRequest put bucket CSP request
     */
    void putCspConfiguration(PutBucketCspRequest putCspRequest) throws SdkException;

    /**
     * Access the Content-Security-Policy HTTP headers for a bucket.
     *
     * @param getCspRequest get bucket CSP request
     * @return the CSP configuration for a bucket, if available
     */
    Optional<CspConfiguration> getCspConfiguration(GetBucketCspRequest getCspRequest) throws SdkException;

    /**
     * Configure static website options for your bucket.
     *
     * @param putWebsiteconfigurationRequest put bucket website configuration request
     */
    void putWebsiteConfiguration(WebsiteConfigurationRequest putWebsiteconfigurationRequest) throws SdkException;

    /**
     * Update a given website configuration to a bucket.
     *
     * @param updateWebsiteconfigurationRequest update bucket website configuration request
     */
    void updateWebsiteConfiguration(WebsiteConfigurationRequest updateWebsiteconfigurationRequest) throws SdkException;

    /**
     * Put bucket based authentication, authorization policy.
     *
     * @param putBucketPolicyRequest put bucket policy request
     */
    void putBucketPolicy(PutBucketPolicyRequest putBucketPolicyRequest) throws SdkException;

    /**
     * Access already configured website configuration of a bucket.
     *
     * @param getWebsiteConfigurationRequest get bucket website configuration request
     * @return website configuration set to a bucket
     */
    Optional<WebsiteConfiguration> getWebsiteConfiguration(GetWebsiteConfigurationRequest getWebsiteConfigurationRequest) throws SdkException;

    /**
     * Fetch bucket policy configured to a bucket.
     *
     * @param getBucketPolicyRequest get bucket policy request
     * @return bucket policy configured to a bucket
     */

    Optional<Policy> getBucketPolicy(GetBucketPolicyRequest getBucketPolicyRequest) throws SdkException;

    /**
     * Delete the website configuration applied to a bucket.
     *
     * @param deleteBucketWebsiteRequest delete bucket website configuration request
     */
    void deleteWebsiteConfiguration(DeleteWebsiteConfigurationRequest deleteBucketWebsiteRequest) throws SdkException;

    /**
     * Configure lifecycle for a bucket (Replacing the existing configuration).
     *
     * @param lifecycleConfigurationRequest put bucket lifecycle configuration request
     */
    void putLifecycleConfiguration(LifecycleConfigurationRequest lifecycleConfigurationRequest) throws SdkException;

    /**
     * Update lifecycle configuration to a bucket (Partial update).
     *
     * @param lifecycleConfigurationRequest update bucket lifecycle configuration request
     */
    void updateLifecycleConfiguration(LifecycleConfigurationRequest lifecycleConfigurationRequest) throws SdkException;

    /**
     * Access the lifecycle configuration configured to a bucket.
     *
     * @param getLifecycleConfigurationRequest get bucket lifecycle configuration request
     * @return lifecycle configuration configured to a bucket
     */
    Optional<LifecycleConfiguration> getLifecycleConfiguration(GetLifecycleConfigurationRequest getLifecycleConfigurationRequest)
            throws SdkException;

    /**
     * Delete lifecycle configuration configured to a bucket.
     *
     * @param deleteBucketLifecycleRequest delete bucket lifecycle configuration request
     */
    void deleteLifecycleConfiguration(DeleteLifecycleConfigurationRequest deleteBucketLifecycleRequest) throws SdkException;

    /**
     * The API used to configure EdgeCache for buckets.
     *
     * @param putEdgeCacheConfigurationRequest put bucket edge cache configuration request
     */
    void putEdgeCacheConfiguration(EdgeCacheConfigurationRequest putEdgeCacheConfigurationRequest) throws SdkException;

    /**
     * Get EdgeCache configuration for the bucket.
     *
     * @param getEdgeCacheConfigurationRequest get bucket edge cache configuration request
     * @return EdgeCache configuration for the bucket
     */
    Optional<EdgeCacheConfiguration> getEdgeCacheConfiguration(GetEdgeCacheConfigurationRequest getEdgeCacheConfigurationRequest)
            throws SdkException;

    /**
     * The API used to update EdgeCache for buckets.
     *
     * @param updateEdgeCacheConfigurationRequest update bucket edge cache configuration request
     */
    void updateEdgeCacheConfiguration(EdgeCacheConfigurationRequest updateEdgeCacheConfigurationRequest) throws SdkException;

    /**
     * The API used to remove bucket allowed and denied objects from EdgeCache Config.
     *
     * @param deleteEdgeCacheConfigurationRequest delete bucket edge cache configuration request
     */
    void deleteEdgeCacheConfiguration(DeleteEdgeCacheConfigurationRequest deleteEdgeCacheConfigurationRequest) throws SdkException;

    /**
     * Delete the policies configured to a bucket.
     *
     * @param deletePolicyRequest delete bucket policy request
     */
    void deleteBucketPolicy(DeleteBucketPolicyRequest deletePolicyRequest) throws SdkException;

    /**
     * Attach Organization-Level Policy To Users.
     *
     * @param putIdentityPolicyRequest put identity policy request
     */
    void putIdentityPolicy(PutIdentityPolicyRequest putIdentityPolicyRequest) throws SdkException;

    /**
     * Organization-Level Policy details associated with the user.
     *
     * @param listIdentityPolicyRequest List identity policy request
     * @return List of identity policy
     */
    List<UserPolicy> listIdentityPolicy(ListIdentityPolicyRequest listIdentityPolicyRequest);

    /**
     * updates Organization-Level Policy details associated with the user.
     *
     * @param updateIdentityPolicyRequest update identity policy request
     */
    void updateIdentityPolicy(UpdateIdentityPolicyRequest updateIdentityPolicyRequest) throws StratusServiceException;

    /**
     * Fetch policy associated to an user.
     *
     * @param getIdentityPolicyRequest get Identity policy request
     * @return identity policy
     */
    Optional<Policy> getIdentityPolicy(GetIdentityPolicyRequest getIdentityPolicyRequest) throws SdkException;

    /**
     * Remove organization identity policy from an associated user.
     *
     * @param deleteIdentityPolicyRequest delete Identity policy request
     */
    void deleteIdentityPolicy(DeleteIdentityPolicyRequest deleteIdentityPolicyRequest) throws SdkException;

    /**
     * Delete CORS configuration configured to a bucket.
     *
     * @param deleteBucketCorsRequest delete bucket CORS request
     */
    void deleteCorsConfiguration(DeleteBucketCorsRequest deleteBucketCorsRequest) throws SdkException;

    /**
     * Delete CSP configuration configured to a bucket.
     *
     * @param deleteCspRequest delete bucket CSP request
     */
    void deleteCspConfiguration(DeleteBucketCspRequest deleteCspRequest) throws SdkException;

    /**
     * Set a versioning state of bucket.
     *
     * @param putBucketVersioningRequest put bucket versioning request
     */
    void putBucketVersioning(PutBucketVersioningRequest putBucketVersioningRequest) throws SdkException;

    /**
     * Get a versioning status of bucket.
     *
     * @param getBucketVersioningRequest get bucket versioning request
     * @return get versioning status
     */
    BucketVersioning getBucketVersioning(GetBucketVersioningRequest getBucketVersioningRequest) throws SdkException;

    /**
     * Suspend a given buckets versioning.
     *
     * @param suspendBucketVersioningRequest suspend bucket versioning request
     */
    void suspendBucketVersioning(SuspendBucketVersioningRequest suspendBucketVersioningRequest) throws SdkException;

    /**
     * Enable the previewing feature on the object for a stipulated period of time.
     *
     * @param putObjectsPreviewingRequest put object previewing request
     */
    void putObjectsPreviewing(PutObjectsPreviewingRequest putObjectsPreviewingRequest) throws SdkException;

    /**
     * To get the configuration of enabled objects Previewing for a bucket.
     *
     * @param getObjectsPreviewingRequest get object previewing request
     * @return get object previewing status
     */
    ObjectsPreviewing getObjectsPreviewing(GetObjectsPreviewingRequest getObjectsPreviewingRequest) throws SdkException;

    /**
     * Suspend the Enabled Objects Previewing Feature for a bucket.
     *
     * @param suspendObjectsPreviewingRequest suspend object previewing request
     */
    void suspendObjectsPreviewing(SuspendObjectsPreviewingRequest suspendObjectsPreviewingRequest) throws SdkException;

    /**
     * Invoke to enable server-side encryption of new bucket objects.
     *
     * @param putBucketEncryptionRequest put bucket encryption request
     */
    void putBucketEncryption(PutBucketEncryptionRequest putBucketEncryptionRequest) throws SdkException;

    /**
     * To get the encryption state of a bucket.
     *
     * @param getBucketEncryptionRequest get bucket encryption request
     * @return the encryption state of bucket
     */
    BucketEncryption getBucketEncryption(GetBucketEncryptionRequest getBucketEncryptionRequest) throws SdkException;

    /**
     * Remove server-side encryption of new objects.
     *
     * @param removeBucketEncryptionRequest remove encryption request
     */
    void deleteBucketEncryption(RemoveBucketEncryptionRequest removeBucketEncryptionRequest) throws SdkException;

    /**
     * Enable the indexing feature on the object.
     *
     * @param putBucketIndexingRequest put bucket indexing request
     */
    void putBucketIndexing(PutBucketIndexingRequest putBucketIndexingRequest) throws SdkException;

    /**
     * To get the indexing state of a bucket.
     *
     * @param getBucketIndexingRequest get bucket indexing request
     * @return the indexing state of a bucket
     */
    BucketIndexing getBucketIndexing(GetBucketIndexingRequest getBucketIndexingRequest) throws SdkException;

    /**
     * Suspend the Enabled Indexing Feature For A Bucket.
     *
     * @param suspendBucketIndexingRequest suspend bucket indexing request
     */
    void suspendBucketIndexing(SuspendBucketIndexingRequest suspendBucketIndexingRequest) throws SdkException;

    /**
     * Configure bucket notifications.
     *
     * @param putBucketNotificationRequest put bucket notification request
     */
    void putBucketNotification(PutBucketNotificationRequest putBucketNotificationRequest) throws SdkException;

    /**
     * Remove bucket notifications.
     *
     * @param deleteBucketNotificationRequest delete bucket notification request
     */
    void deleteBucketNotification(DeleteBucketNotificationRequest deleteBucketNotificationRequest) throws SdkException;

    /**
     * Access the configured bucket notifications.
     *
     * @param getBucketNotificationRequest get bucket notification request
     * @return Notification configured to a bucket
     */
    BucketNotification getBucketNotification(GetBucketNotificationRequest getBucketNotificationRequest) throws SdkException;

    /**
     * Upload an object to a Bucket.
     *
     * @param putObjectRequest put object request
     * @return resource representing the uploaded object
     */
    PutObjectResponse putObject(PutObjectRequest putObjectRequest) throws SdkException;

    /**
     * Initialize multi-part upload.
     *
     * @param multipartInitializeRequest multipart initialize request
     */
    @Beta
    MultipartInitializeResponse initializeMultipart(MultipartInitializeRequest multipartInitializeRequest) throws SdkException;

    /**
     * Upload an part of an object to a Bucket.
     *
     * @param multipartUploadRequest multipart upload request
     */
    @Beta
    void uploadMultipart(MultipartUploadRequest multipartUploadRequest) throws SdkException;

    /**
     * Complete an multi-part upload.
     *
     * @param multipartCompleteRequest multipart complete request
     */
    @Beta
    void completeMultipart(MultipartCompleteRequest multipartCompleteRequest) throws SdkException;

    /**
     * List all the actively uploaded multiparts.
     *
     * @param multipartSummaryRequest multipart summary request
     * @return all multiparts in progress
     */
    @Beta
    MultipartSummaryResponse getMultipartSummary(MultipartSummaryRequest multipartSummaryRequest) throws SdkException;

    /**
     * Gives a stratus object representing the contents of an Object.
     *
     * @param getObjectRequest get object request
     * @return a stratus object
     */
    StratusObject getObject(GetObjectRequest getObjectRequest) throws SdkException;

    /**
     * Gets the object from a bucket.
     *
     * @param getObjectRequest get object request
     * @param sink             the destination sink
     */
    void getObject(GetObjectRequest getObjectRequest, Sink sink) throws SdkException;

    /**
     * Get temporary pre-signed URL to get an object. After the expiry, the URL will be invalid.
     *
     * @param getObjectRequest the get object request
     * @param preSignedParams  the pre-signed parameters
     * @return the pre-signed URL thats valid only for given expiry time
     */
    PreSignUrlResponse preSignGetObjectRequest(GetObjectRequest getObjectRequest, PreSignParam preSignedParams) throws SdkException;

    /**
     * Get temporary pre-signed URL to put an object. After the expiry, the URL will be invalid.
     *
     * @param putObjectRequest the put object request
     * @param preSignedParams  the pre-signed parameters
     * @return the pre-signed URL thats valid only for given expiry time
     */
    PreSignUrlResponse preSignPutObjectRequest(PutObjectRequest putObjectRequest, PreSignParam preSignedParams) throws SdkException;

    /**
     * Get temporary pre-signed policy to put an object. After the expiry, the policy will be invalid.
     *
     * @param createPreSignPolicyRequest The PreSign Policy request.
     * @return Policy for post of an object.
     */
    PreSignPolicyResponse preSignPolicy(PreSignPolicyRequest createPreSignPolicyRequest) throws SdkException;

    /**
     * Initiate Zip Extract Task.
     *
     * @param zipExtractRequest zip extract request
     * @return zip extract output
     */
    ZipExtractTask getZipExtract(ZipExtractRequest zipExtractRequest) throws SdkException;

    /**
     * Fetch the status of the Zip extract task.
     *
     * @param zipExtractStatusRequest zip extract status request
     * @return zip extract details
     */
    Optional<ZipExtractStatus> getZipExtractStatus(ZipExtractStatusRequest zipExtractStatusRequest) throws SdkException;

    /**
     * Fetch the status of Delete objects task.
     *
     * @param deleteObjectsStatusRequest delete objects status request
     * @return delete objects details
     */
    Optional<DeleteObjectsStatus> getDeleteObjectsStatus(DeleteObjectsStatusRequest deleteObjectsStatusRequest) throws SdkException;

    /**
     * Fetch the status of Delete object task.
     *
     * @param deleteObjectStatusRequest delete object status request
     * @return delete object details
     */
    Optional<DeleteObjectStatus> getDeleteObjectStatus(DeleteObjectStatusRequest deleteObjectStatusRequest) throws SdkException;

    /**
     * Fetch the status of Copy object task.
     *
     * @param copyObjectStatusRequest copy object status request
     * @return copy object details
     */
    Optional<CopyObjectStatus> getCopyObjectStatus(CopyObjectStatusRequest copyObjectStatusRequest) throws SdkException;

    /**
     * Gets the file-details of an object that exists in a bucket.
     *
     * @param headObjRequest head object request
     * @return The object
     */
    Optional<StratusObject> headObject(HeadObjectRequest headObjRequest) throws SdkException;

    /**
     * Delete an object present in a bucket.
     *
     * @param deleteObjectRequest delete object request
     */
    DeleteObjectTaskResponse deleteObject(DeleteObjectRequest deleteObjectRequest) throws SdkException;

    /**
     * Restore a deleted object.
     *
     * @param restoreObjectRequest restore object request
     */
    void restoreObject(RestoreObjectRequest restoreObjectRequest) throws SdkException;

    /**
     * Restore multiple deleted objects.
     *
     * @param restoreMultipleObjectsRequest restore multiple objects request
     * @return result details of the restore operation
     */
    RestoreMultipleObjectsResponse restoreMultipleObjects(RestoreMultipleObjectsRequest restoreMultipleObjectsRequest)
            throws SdkException, JsonException;

    /**
     * List Trashed Objects.
     *
     * @param trashedObjectsRequest trashed objects request
     * @return the object listing
     */
    ObjectListing listTrashedObjects(ListTrashedObjectsRequest trashedObjectsRequest) throws SdkException;

    /**
     * List the next batch of trashed objects using the given next batch token.
     *
     * @param trashedObjectsTokenRequest trashed objects token request
     * @return the next batch of ObjectListing
     */
    ObjectListing listNextBatchOfTrashedObjects(ListNextBatchOfTrashedObjectsRequest trashedObjectsTokenRequest) throws SdkException;

    /**
     * Renames the object's name in a bucket.
     *
     * @param renameObjectRequest rename object request
     */
    void renameObject(RenameObjectRequest renameObjectRequest) throws SdkException;

    /**
     * Copy an object from one bucket to another.
     *
     * @param copyObjectRequest copy object request
     * @return  the copy task status request of the copy object
     */
    CopyObjectTaskResponse copyObject(CopyObjectRequest copyObjectRequest) throws SdkException;

    /**
     * Copy an object that exists in another bucket.
     *
     * @param copyObjectFromSrcRequest copy object from source request
     */
    void copyObjectAcrossBuckets(CopyObjectAcrossBuckets copyObjectFromSrcRequest) throws SdkException;

    /**
     * Update User Metadata to the Object.
     *
     * @param userMetadataRequest the user metadata request
     */
    void updateObjectUserMetadata(UpdateUserMetadataRequest userMetadataRequest) throws SdkException;

    /**
     * delete User Metadata from the Object.
     *
     * @param deleteUserMetadataRequest the delete user metadata request
     */
    void deleteObjectUserMetadata(DeleteUserMetaDataRequest deleteUserMetadataRequest) throws SdkException;

    /**
     * Update Cache Control header for the Object.
     *
     * @param cacheControlRequest update cache control request
     */
    void updateCacheControl(UpdateCacheControlRequest cacheControlRequest) throws SdkException;

    /**
     * Returns the summary of the contents in a bucket.
     *
     * <p>
     * Returns some or all of the objects in a bucket.
     *
     * @param objectsRequest list objects request
     * @return  the object listing
     */
    ObjectListing listObjects(ListObjectsRequest objectsRequest) throws SdkException;

    /**
     * Returns the summary of the contents in a bucket.
     *
     * <p>
     * Returns some or all of the objects in a bucket, in a list view format with additional object properties.
     *
     * @param objectsRequest list objects request
     * @return  the object listing v2
     */
    ObjectListingV2 listObjectsV2(ListObjectsRequest objectsRequest) throws SdkException;

    /**
     * List all buckets in batches.
     *
     * @param listBucketsRequest list buckets in batches request
     * @return bucket listing
     */
    BucketListing listBucketsInBatches(ListBucketsInBatches listBucketsRequest) throws SdkException;

    /**
     * Downloads a zip file containing the requested select objects.
     *
     * @param zipMultipleObjectsRequest zip multiple objects request
     * @return the zip object
     */
    ZipObjectsResponse zipMultipleObjects(ZipMultipleObjectsRequest zipMultipleObjectsRequest) throws SdkException, IOException;

    /**
     * List the next batch of objects using the given next batch token.
     *
     * @param nextBatchOfObjectsRequest list objects request
     * @return the next batch of ObjectListing
     */
    ObjectListing listNextBatchOfObjects(ListNextBatchOfObjectsRequest nextBatchOfObjectsRequest) throws SdkException;

    /**
     * List the next batch of objects using the given next batch token.
     *
     * @param nextBatchOfObjectsRequest next batch of object request
     * @return the next batch of ObjectListing
     */
    ObjectListingV2 listNextBatchOfObjectsV2(ListNextBatchOfObjectsRequestV2 nextBatchOfObjectsRequest) throws SdkException;

    /**
     * List the next batch of buckets using the given next batch token.
     *
     * @param nextBatchOfBucketsRequest the next batch of buckets request
     * @return the next batch of bucket listings
     */
    BucketListing listNextBatchOfBuckets(ListNextBatchOfBucketsRequest nextBatchOfBucketsRequest) throws SdkException;

    /**
     * Streams a zip file containing next batch of zip object files.
     *
     * @param nextBatchOfObjectsRequest next batch of objects request
     * @return the zip object
     */
    ZipObjectsResponse zipNextBatchOfObjects(ZipNextBatchOfObjectsRequest nextBatchOfObjectsRequest) throws SdkException, IOException;

    /**
     * Returns metadata about all the versions of objects in the bucket. You can also use request parameters as selection criteria to return
     * metadata about a subset of all the object versions.
     *
     * @param versionListRequest list versions request
     * @return  the version listing
     */
    VersionListing listVersions(ListVersionsRequest versionListRequest) throws SdkException;

    /**
     * List the next batch of versions using the given next batch token.
     *
     * @param versionListRequest the next batch of object versions request
     * @return the next batch of version listing
     */
    VersionListing listNextBatchOfVersions(ListNextBatchOfVersionsRequest versionListRequest) throws SdkException;

    /**
     * Multi-Delete Object.
     *
     * @param objectsRequest multi-delete object request
     * @return delete task response
     */
    DeleteObjectsTask deleteObjects(DeleteObjectsRequest objectsRequest) throws SdkException;

    /**
     * This action puts a inactive retention configuration to a bucket.
     *
     * @param putBucketInactiveRetentionRequest put bucket inactive retention request
     */
    void putBucketInactiveRetention(PutBucketInactiveRetentionRequest putBucketInactiveRetentionRequest) throws SdkException;

    /**
     * This action gets the inactive retention configuration of a bucket.
     *
     * @param getBucketInactiveRetentionRequest get bucket inactive retention request
     * @return the inactive retention configuration for a bucket, if available
     */
    Optional<BucketInactiveRetentionInfo> getBucketInactiveRetention(GetBucketInactiveRetentionRequest getBucketInactiveRetentionRequest)
            throws SdkException;

    /**
     * This action deletes the inactive retention configuration of a bucket.
     *
     * @param deleteBucketInactiveRetentionRequest delete bucket inactive retention request
     */
    void deleteBucketInactiveRetention(DeleteBucketInactiveRetentionRequest deleteBucketInactiveRetentionRequest) throws SdkException;

    /**
     * This action gets the metadata of an object.
     *
     * @param objectMetadataRequest get object metadata request
     * @return a metadata response for the object, if available
     */
    Optional<GetObjectMetadataResponse> getObjectMetadata(GetObjectMetadataRequest objectMetadataRequest) throws SdkException;

    /**
     * Initiate import from external accounts.
     *
     * @param initiateImportRequest the initiate import request
     * @return the task of the initiate import
     */
    Optional<ImportTask> initiateImport(InitiateImportRequest initiateImportRequest) throws SdkException;

    /**
     * This action gets the status of an import request.
     *
     * @param importStatusRequest the import status request
     * @return the import status
     */
    Optional<ImportStatus> getImportStatus(ImportStatusRequest importStatusRequest) throws SdkException;

    /**
     * Closes the client.
     */
    @Override
    void close();
}
