/*
 * Describes the deletion of a single object, named by bucket and key, with optional version,
 * time-to-live, expiry reset, all-versions, purge and client-portal settings. A builder collects
 * the values, checking most of them as they arrive, and build() insists on a non-empty bucket and
 * key before the constructor copies every builder field into final fields. toBuilder() runs the
 * same copy in the other direction, so a request is changed by rebuilding it rather than by
 * mutation.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.util.Optional;

@Immutable
public class DeleteObjectRequest extends StratusRequest
{
   // required
   private final String bucketName;
   
   private final String key;
   
   private final String versionId;
   
   /**
    * Null unless timeToLive was called on the builder; when set, it has already passed the
    * builder's null and positive checks.
    */
   private final Long ttl;
   
   /**
    * This and the other boolean flags default to false in the builder, so a flag that was never
    * set arrives here as false.
    */
   private final boolean resetExpiry;
   
   private final boolean deleteAllVersions;
   
   /**
    * May be null: the builder stores it without any check, and getClientPortalZaid turns absence
    * into an empty Optional.
    */
   private final String clientPortalZaid;
   
   private final boolean purge;
   
   public DeleteObjectRequest(DeleteObjectRequest.BuilderImpl builder)
   {
      super(builder);
      this.bucketName = builder.bucketName;
      this.key = builder.key;
      this.versionId = builder.versionId;
      this.ttl = builder.timeToLive;
      this.resetExpiry = builder.resetExpiry;
      this.deleteAllVersions = builder.deleteAllVersions;
      this.clientPortalZaid = builder.clientPortalZaid;
      this.purge = builder.purge;
   }
   
   public String getBucketName()
   {
      return bucketName;
   }
   
   public String getKey()
   {
      return key;
   }
   
   public String getVersionId()
   {
      return versionId;
   }
   
   /**
    * Returns null, not an Optional, when no time-to-live was set, so callers must test before
    * unboxing.
    */
   public Long getTimeToLive()
   {
      return ttl;
   }
   
   public boolean resetExpiry()
   {
      return resetExpiry;
   }
   
   public boolean isDeleteAllVersions()
   {
      return deleteAllVersions;
   }
   
   public Optional<String> getClientPortalZaid() {
      return Optional.ofNullable(clientPortalZaid);
   }

   public boolean isPurge()
   {
      return purge;
   }
   
   @Override
   public DeleteObjectRequest.Builder toBuilder()
   {
      return new DeleteObjectRequest.BuilderImpl(this);
   }
   
   public static DeleteObjectRequest.Builder builder()
   {
      return new DeleteObjectRequest.BuilderImpl();
   }
   
   public static interface Builder extends StratusRequest.Builder {
      public DeleteObjectRequest.Builder bucketName(String bucket);
      
      public DeleteObjectRequest.Builder key(String key);
      
      public DeleteObjectRequest.Builder versionId(String versionId);
      
      public DeleteObjectRequest.Builder timeToLive(Long ttl);
      
      public DeleteObjectRequest.Builder resetExpiry(boolean resetExpiry);
      
      public DeleteObjectRequest.Builder deleteAllVersions(boolean deleteAll);
      
      public DeleteObjectRequest.Builder withClientPortalZaid(String zaid);
      
      public DeleteObjectRequest.Builder purge(boolean purge);
      
      @Override
      public DeleteObjectRequest.Builder organizationId(String id);
      
      @Override
      public DeleteObjectRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

      @Override
      public DeleteObjectRequest build();
   }
   
   public static final class BuilderImpl extends StratusRequest.BuilderImpl implements DeleteObjectRequest.Builder
   {
      private String bucketName;
      
      private String key;
      
      private String versionId;
      
      private Long timeToLive;
      
      private boolean resetExpiry;
      
      private boolean deleteAllVersions;
      
      private String clientPortalZaid;
      
      private boolean purge;
      
      private BuilderImpl()
      {          
      }
      
      /**
       * Copies every field of the given request, null ones included, so a rebuild keeps unset
       * values unset.
       */
      private BuilderImpl(DeleteObjectRequest model)
      {
         super(model);
         this.bucketName = model.bucketName;
         this.key = model.key;
         this.versionId = model.versionId;
         this.timeToLive = model.ttl;
         this.resetExpiry = model.resetExpiry;
         this.deleteAllVersions = model.deleteAllVersions;
         this.clientPortalZaid = model.clientPortalZaid;
         this.purge = model.purge;
      }
      
      @Override
      public DeleteObjectRequest.Builder bucketName(String bucket)
      {
         this.bucketName = Validate.paramNotNull(bucket, "'bucket'");
         return this;
      }

      @Override
      public DeleteObjectRequest.Builder key(String key)
      {
         this.key = Validate.paramNotNull(key, "'key'");
         return this;
      }

      @Override
      public DeleteObjectRequest.Builder versionId(String id)
      {
         // The id passes through Validate.paramNotNull; a request without a version is made by
         // never calling this method, since the field otherwise stays null.
         this.versionId = Validate.paramNotNull(id, "'versionId'");
         return this;
      }

      @Override
      public DeleteObjectRequest.Builder timeToLive(Long ttl)
      {
         // Two checks are nested: the value is first passed to Validate.paramNotNull, and the same
         // non-null value then goes through Validate.isPositive before it is stored.
         this.timeToLive = Validate.isPositive(Validate.paramNotNull(ttl, "time-to-live"), "time-to-live");
         return this;
      }

      @Override
      public DeleteObjectRequest.Builder resetExpiry(boolean doReset)
      {
         this.resetExpiry = doReset;
         return this;
      }

      @Override
      public DeleteObjectRequest.Builder deleteAllVersions(boolean deleteAllVersions)
      {
         this.deleteAllVersions = deleteAllVersions;
         return this;
      }
      
      @Override
      public DeleteObjectRequest.Builder withClientPortalZaid(String clientPortalZaid)
      {
         // Unlike the other string setters, the value is stored as given with no check, so null
         // clears a zaid copied in by toBuilder().
         this.clientPortalZaid = clientPortalZaid;
         return this;
      }
      
      @Override
      public DeleteObjectRequest.Builder purge(boolean purge)
      {
         this.purge = purge;
         return this;
      }
      
      @Override
      public DeleteObjectRequest.Builder organizationId(String id)
      {
         super.organizationId(id);
         return this;
      }
      
      @Override
      public DeleteObjectRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration)
      {
         super.overrideConfiguration(overrideConfiguration);
         return this;
      }
      
      @Override
      public DeleteObjectRequest build()
      {
         // Bucket and key are the only required fields; the setters only run a null check, so this
         // is where an empty or never-set bucket or key is caught, through Validate.state with
         // these messages.
         Validate.state(Strings.notEmpty(this.bucketName), "'bucketName' cannot be empty");
         Validate.state(Strings.notEmpty(this.key), "'key' cannot be empty");
         
         return new DeleteObjectRequest(this);
      }
   }
}
