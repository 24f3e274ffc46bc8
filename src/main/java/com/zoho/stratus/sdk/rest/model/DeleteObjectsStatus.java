/*
 * Holds the outcome of a delete task in the same shape as DeleteObjectStatus: Jackson passes the
 * status and deleted_objects_count fields to the constructor, the status text becomes a TaskStatus
 * through valueOf at that point, and the count, which may be missing, is offered as an Optional so
 * callers need not test for null.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zoho.stratus.sdk.core.JsonPojo;

import java.util.Optional;

public class DeleteObjectsStatus
      implements JsonPojo
{
   private final TaskStatus status;
   
   private final Long deletedObjectsCount;
   
   public DeleteObjectsStatus(@JsonProperty("status") String status,
                             @JsonProperty("deleted_objects_count") Long deletedObjectsCount) 
   {
      this.status = TaskStatus.valueOf(status);
      this.deletedObjectsCount = deletedObjectsCount;
   }
   
   public TaskStatus getStatus()
   {
      return status;
   }
   
   public Optional<Long> getDeletedObjectsCount()
   {
      return Optional.ofNullable(deletedObjectsCount);
   }
}
