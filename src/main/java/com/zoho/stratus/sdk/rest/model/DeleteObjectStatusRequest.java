/*
 * Asks for the progress of a delete task, identified by bucket name and task id. The builder
 * screens each value as it is set, and build() throws IllegalArgumentException when either one is
 * empty, which includes a setter never having been called. Both builder constructors are
 * package-private, so code outside this package starts from builder() or toBuilder().
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteObjectStatusRequest extends StratusRequest
{
   private final String bucketName;
   
   private final String taskId;
   
   public DeleteObjectStatusRequest(BuilderImpl builder)
   {
      super(builder);
      this.bucketName = builder.bucketName;
      this.taskId = builder.taskId;
   }
   
   public String getBucketName()
   {
      return bucketName;
   }
   
   public String getTaskId()
   {
      return taskId;
   }

   @Override
   public DeleteObjectStatusRequest.Builder toBuilder()
   {
      return new DeleteObjectStatusRequest.BuilderImpl(this);
   }
   
   public static DeleteObjectStatusRequest.Builder builder()
   {
      return new DeleteObjectStatusRequest.BuilderImpl();
   }
   
   public static interface Builder extends StratusRequest.Builder {
      public Builder bucketName(String bucket);
      
      public Builder taskId(String id);
      
      @Override
      public DeleteObjectStatusRequest.Builder organizationId(String id);
      
      @Override
      public DeleteObjectStatusRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

      @Override
      public DeleteObjectStatusRequest build();
   }
   
   public static final class BuilderImpl extends StratusRequest.BuilderImpl implements DeleteObjectStatusRequest.Builder
   {
      private String bucketName;
      
      private String taskId;
      
      BuilderImpl() {}
      
      /**
       * Copies both fields from an existing request so a status check can be repeated with only
       * one value changed.
       */
      BuilderImpl(DeleteObjectStatusRequest model) {
         super(model);
         this.bucketName = model.bucketName;
         this.taskId = model.taskId;
      }
      
      @Override
      public DeleteObjectStatusRequest.Builder bucketName(String bucket)
      {
         // Uses Validate.paramNotBlank, while taskId below only gets Validate.paramNotNull, so the
         // two values are screened differently before build() runs.
         this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
         return this;
      }

      @Override
      public DeleteObjectStatusRequest.Builder taskId(String taskId)
      {
         this.taskId = Validate.paramNotNull(taskId, "taskId");
         return this;
      }
      
      @Override
      public DeleteObjectStatusRequest.Builder organizationId(String id)
      {
         super.organizationId(id);
         return this;
      }
      
      @Override
      public DeleteObjectStatusRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration)
      {
         super.overrideConfiguration(overrideConfiguration);
         return this;
      }
      
      @Override
      public DeleteObjectStatusRequest build()
      {
         // The bucket is tested first, so when both values are missing the message names the
         // bucket; failures here are IllegalArgumentException, not the SdkLocalException some
         // other requests in this package throw.
         if (Strings.isEmpty(bucketName)) {
            throw new IllegalArgumentException("Bucket name not provided");
         }
         if (Strings.isEmpty(taskId)) {
            throw new IllegalArgumentException("Task id not provided");
         }
         return new DeleteObjectStatusRequest(this);
      }
   }
}
