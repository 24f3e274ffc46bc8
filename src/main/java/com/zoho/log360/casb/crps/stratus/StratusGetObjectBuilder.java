/*
 * Builds and sends a single Stratus object fetch. Callers set the bucket, the key and the metadata
 * flag on a request builder that already carries the shared credential and organisation id, then
 * call execute(). A failure is logged and yields null. A retryable service error gets exactly one
 * more attempt after the delay the service suggests.
 */
package com.zoho.log360.casb.crps.stratus;

import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.rest.model.GetObjectRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StratusGetObjectBuilder
{
  private static final Logger log = LoggerFactory.getLogger(StratusGetObjectBuilder.class);
  private String key;
  /**
   * Creating this builder reads StratusProvider, so the first instance also triggers loading the
   * properties and creating the storage client.
   */
  private final GetObjectRequest.Builder builder = GetObjectRequest.builder().overrideConfiguration(StratusProvider.getOverrideConfiguration()).organizationId(StratusProvider.getOrgId());
  private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

  public void bucketName(String bucketName)
  {
    builder.bucketName(bucketName);
  }

  public void key(String key)
  {
    // The key is also kept here so that log messages can name it.
    this.key = key;
    builder.key(key);
  }

  public void includeMeta(boolean includeMeta)
  {
    builder.retrieveUserMetadata(includeMeta);
  }

  public StratusObject execute()
  {
    GetObjectRequest request = builder.build();
    StratusObject object = null;
    try
    {
      object = StratusProvider.getStorage().getObject(request);
    }
    catch (StratusServiceException e)
    {
      SERVER.warn("StratusServiceException while getting object from stratus for key {} and ex: {}",key,e.toString());
      // retry once after the delay suggested by the service
      if(e.retryable())
      {
        // A missing hint means retrying at once. For example, a hint of 3 gives a 3000 ms sleep.
        int retryAfter = e.retryAfterSeconds() == null ? 0 : e.retryAfterSeconds();
        try
        {
          Thread.sleep(retryAfter * 1000L);
          // This second call sits inside the catch block, so a failure it throws is not caught by
          // this method and reaches the caller.
          object = StratusProvider.getStorage().getObject(request);
        }
        catch (InterruptedException ex)
        {
          SERVER.warn("StratusServiceException while waiting for object retrying getObject for key {} and ex : {}",key,ex.getMessage());
          Thread.currentThread().interrupt();
          // On interrupt, the interrupt flag is restored and the caller gets null.
          object = null;
        }
      }
    }
    catch (Exception e)
    {
      // Any other failure, and a non-retryable service error, leaves the object null.
      SERVER.warn("Exception while getting object from stratus for key {} and ex: {}",key,e.getMessage());
    }

    return object;
  }

}
