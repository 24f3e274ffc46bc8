/*
 * Describes a delete of many objects in one bucket, chosen by a list of key versions, by a prefix
 * or by the applyOnAll flag, with time-to-live, before-date, purge, expiry-reset and sync options.
 * Values collect in a builder; build() demands a non-empty bucket and refuses applyOnAll together
 * with a prefix, then the constructor copies the fields and makes its own copy of the key list.
 * toBuilder() copies everything back into a fresh builder, so requests are changed by rebuilding.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.annotations.Immutable;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.exception.SdkLocalException;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Immutable
public final class DeleteObjectsRequest extends StratusRequest
{
   private final String bucketName;
   private final boolean applyOnAll;
   private final List<ObjectVersion> objectVersions;
   private final Duration expiryDuration;
   private final String prefix;
   /**
    * Holds -1, the builder's starting value, when applyBeforeDate was never called; any long
    * passed in is kept unchanged.
    */
   private final long applyBeforeDate;
   private final boolean purge;
   private final boolean resetExpiry;
   private final boolean syncMode;
   
   public DeleteObjectsRequest(DeleteObjectsRequest.BuilderImpl builder)
   {
      super(builder);
      this.bucketName = builder.bucketName;
      this.applyOnAll = builder.applyOnAll;
      // A new list is made here, so keys added to the builder after build() do not appear in this
      // request.
      this.objectVersions = new ArrayList<>(builder.objectVersions);
      this.prefix = builder.prefix;
      this.expiryDuration = builder.expiryDuration;
      this.applyBeforeDate = builder.applyBeforeDate;
      this.purge = builder.purge;
      this.resetExpiry = builder.resetExpiry;
      this.syncMode = builder.syncMode;
   }
   
   public String getBucketName()
   {
      return bucketName;
   }
   
   public boolean isApplyOnAll()
   {
      return applyOnAll;
   }
   
   public List<ObjectVersion> getKeyVersions()
   {
      // Returns the list made in the constructor, in the order the keys were added to the builder.
      return objectVersions;
   }
   
   /**
    * Gives Duration.ZERO rather than null when timeToLive was never called, because that is the
    * builder's starting value.
    */
   public Duration getTimeToLive()
   {
      return expiryDuration;
   }
   
   public String getPrefix()
   {
      return prefix;
   }
   
   public long getApplyBeforeDate()
   {
      return applyBeforeDate;
   }
   
   public boolean isPurge()
   {
      return purge;
   }
   
   public boolean isResetExpiry()
   {
      return resetExpiry;
   }

   public boolean isSyncMode()
   {
      return syncMode;
   }

   @Override
   public DeleteObjectsRequest.Builder toBuilder()
   {
      return new DeleteObjectsRequest.BuilderImpl(this);
   }

   public static DeleteObjectsRequest.Builder builder()
   {
      return new DeleteObjectsRequest.BuilderImpl();
   }

   public static interface Builder extends StratusRequest.Builder {
      public DeleteObjectsRequest.Builder bucketName(String bucket);

      public DeleteObjectsRequest.Builder applyOnAll(boolean value);
      
      public DeleteObjectsRequest.Builder keys(String... keys);
      
      public DeleteObjectsRequest.Builder keys(List<ObjectVersion> keyVersions);
      
      public DeleteObjectsRequest.Builder keys(Map<String, String> keyToVersionMap);
      
      public DeleteObjectsRequest.Builder timeToLive(Duration ttl);
      
      public DeleteObjectsRequest.Builder prefix(String prefix);
      
      public DeleteObjectsRequest.Builder applyBeforeDate(long milliseconds);
      
      public DeleteObjectsRequest.Builder purge(boolean value);
      
      public DeleteObjectsRequest.Builder syncMode(boolean value);
      
      public DeleteObjectsRequest.Builder resetExpiry(boolean value);
      
      @Override
      public DeleteObjectsRequest.Builder organizationId(String id);

      @Override
      public DeleteObjectsRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

      @Override
      public DeleteObjectsRequest build();
   }

   public static final class BuilderImpl extends StratusRequest.BuilderImpl implements DeleteObjectsRequest.Builder
   {
      private String bucketName;
      private boolean applyOnAll = false;
      private final List<ObjectVersion> objectVersions = new ArrayList<>();
      /**
       * With these starting values an untouched builder yields no keys, a zero time-to-live, no
       * prefix, a before-date of -1 and every flag false.
       */
      private Duration expiryDuration = Duration.ZERO;
      private String prefix;
      private long applyBeforeDate = -1;
      private boolean purge;
      private boolean resetExpiry;
      private boolean syncMode;

      private BuilderImpl()
      {
      }

      private BuilderImpl(DeleteObjectsRequest model)
      {
         super(model);
         this.bucketName = model.bucketName;
         this.applyOnAll = model.applyOnAll;
         // The list field is final and already created, so the model's entries are added to it
         // rather than the field being reassigned.
         this.objectVersions.addAll(model.objectVersions);
         this.expiryDuration = model.expiryDuration;
         this.prefix = model.prefix;
         this.applyBeforeDate = model.applyBeforeDate;
         this.purge = model.purge;
         this.resetExpiry = model.resetExpiry;
         this.syncMode = model.syncMode;
      }

      @Override
      public DeleteObjectsRequest.Builder bucketName(String bucket)
      {
         this.bucketName = Validate.paramNotBlank(bucket, "'bucketName'");
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder applyOnAll(boolean value)
      {
         this.applyOnAll = value;
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder keys(String... keys)
      {
         // Appends to keys already present: keys("a") followed by keys("b", "c") leaves three
         // entries, each an ObjectVersion made from the key alone after Validate.paramNotBlank.
         for(String key : keys)
         {
            this.objectVersions.add(new ObjectVersion(Validate.paramNotBlank(key, "'keyName'")));
         }
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder keys(List<ObjectVersion> keys)
      {
         // Replaces rather than appends: keys("a", "b") followed by this call with a one-element
         // list leaves only that element; elements are added as given, without a per-element
         // check.
         Validate.notEmpty(keys, "ObjectVersion");
         this.objectVersions.clear();
         this.objectVersions.addAll(keys);
         return this;
      }

      @Override
      public DeleteObjectsRequest.Builder keys(Map<String, String> keyToVersionMap)
      {
         Validate.notEmpty(keyToVersionMap, "keys to versions map");
         this.objectVersions.clear();
         // Also replaces earlier keys; pairs are added in the map's iteration order, which a
         // HashMap does not fix, and each becomes an ObjectVersion of key and version.
         keyToVersionMap.forEach((key,version) -> {
            this.objectVersions.add(new ObjectVersion(key, version));
         });
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder timeToLive(Duration ttl)
      {
         this.expiryDuration = Validate.paramNotNull(ttl, "time to live"); 
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder prefix(String prefix)
      {
         // The result of Validate.notEmpty is not used; the argument itself is stored once the
         // check returns.
         Validate.notEmpty(prefix, "prefix");
         this.prefix = prefix;
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder applyBeforeDate(long epochInMillis)
      {
         // No range check is made, so any epoch millisecond value, negatives included, reaches the
         // request.
         this.applyBeforeDate = epochInMillis;
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder purge(boolean purge)
      {
         this.purge = purge;
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder resetExpiry(boolean resetExpiry)
      {
         this.resetExpiry = resetExpiry;
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder syncMode(boolean syncMode)
      {
         this.syncMode = syncMode;
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder organizationId(String id)
      {
         super.organizationId(id);
         return this;
      }
      
      @Override
      public DeleteObjectsRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration)
      {
         super.overrideConfiguration(overrideConfiguration);
         return this;
      }
      
      @Override
      public DeleteObjectsRequest build()
      {
         // Keys are not required, so a request with an empty key list still builds as long as the
         // bucket is set.
         Validate.state(Strings.notEmpty(this.bucketName), "'bucketName' cannot be empty");
         
         // applyOnAll with a prefix is the only combination refused; applyOnAll with keys, or a
         // prefix with keys, still builds.
         if( this.applyOnAll && this.prefix != null )
         {
            throw SdkLocalException.builder()
               .message("apply and prefix cannot be sent in the same request")
               .build();
         }
         else
            return new DeleteObjectsRequest(this);
      }
   }
}
