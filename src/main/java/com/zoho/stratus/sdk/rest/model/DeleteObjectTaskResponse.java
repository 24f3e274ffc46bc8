/*
 * Wraps the task id read from the JSON field task_id; when that field is absent or null, getTaskId
 * returns an empty Optional.
 */
package com.zoho.stratus.sdk.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class DeleteObjectTaskResponse
{
   private final String taskId;

   public DeleteObjectTaskResponse(@JsonProperty("task_id") String taskId)
   {
      this.taskId = taskId;
   }
   
   public Optional<String> getTaskId()
   {
      return Optional.ofNullable(taskId);
   }
}
