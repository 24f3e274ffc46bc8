/*
 * Requests the status of a delete task, identified by bucket name and task id, through the same
 * builder pattern as the other requests here. Each setter screens its argument as it arrives, and
 * build() throws IllegalArgumentException when either value is empty or was never set. toBuilder()
 * lets a caller reuse a request, for example to check the same bucket again with a different task
 * id.
 */
package com.zoho.stratus.sdk.rest.model;

import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.utils.Strings;
import com.zoho.stratus.sdk.utils.Validate;

public class DeleteObjectsStatusRequest extends StratusRequest
{
   private final String bucketName;
   
   private final String taskId;
   
   public DeleteObjectsStatusRequest(BuilderImpl builder)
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
   public DeleteObjectsStatusRequest.Builder toBuilder()
   {
      return new DeleteObjectsStatusRequest.BuilderImpl(this);
   }
   
   public static DeleteObjectsStatusRequest.Builder builder()
   {
      return new DeleteObjectsStatusRequest.BuilderImpl();
   }
   
   public static interface Builder extends StratusRequest.Builder {
      public Builder bucketName(String bucket);
      
      public Builder taskId(String id);
      
      @Override
      public DeleteObjectsStatusRequest.Builder organizationId(String id);
      
      @Override
      public DeleteObjectsStatusRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration);

      @Override
      public DeleteObjectsStatusRequest build();
   }
   
   public static final class BuilderImpl extends StratusRequest.BuilderImpl implements DeleteObjectsStatusRequest.Builder
   {
      private String bucketName;
      
      private String taskId;
      
      BuilderImpl() {}
      
      /**
       * Package-private, like the no-argument constructor, so outside this package instances come
       * only from builder() and toBuilder().
       */
      BuilderImpl(DeleteObjectsStatusRequest model) {
         super(model);
         this.bucketName = model.bucketName;
         this.taskId = model.taskId;
      }
      
      @Override
      public DeleteObjectsStatusRequest.Builder bucketName(String bucket)
      {
         // Goes through Validate.paramNotBlank, while taskId below only gets
         // Validate.paramNotNull, so an empty task id is left for build() to catch.
         this.bucketName = Validate.paramNotBlank(bucket, "bucketName");
         return this;
      }

      @Override
      public DeleteObjectsStatusRequest.Builder taskId(String taskId)
      {
         this.taskId = Validate.paramNotNull(taskId, "taskId");
         return this;
      }
      
      @Override
      public DeleteObjectsStatusRequest.Builder organizationId(String id)
      {
         super.organizationId(id);
         return this;
      }
      
      @Override
      public DeleteObjectsStatusRequest.Builder overrideConfiguration(RequestOverrideConfiguration overrideConfiguration)
      {
         super.overrideConfiguration(overrideConfiguration);
         return this;
      }
      
      @Override
      public DeleteObjectsStatusRequest build()
      {
         // The bucket is checked before the task id, so when both are missing the first message is
         // the one thrown.
         if (Strings.isEmpty(bucketName)) {
            throw new IllegalArgumentException("Bucket name not provided");
         }
         if (Strings.isEmpty(taskId)) {
            throw new IllegalArgumentException("Task id not provided");
         }
         return new DeleteObjectsStatusRequest(this);
      }
   }
}
