/*
 * Builds and sends a single Stratus existence check that returns object details without the
 * content. Callers set the bucket and the key on a builder that already carries the shared
 * credential and organisation id, then call execute(). Failures are logged and give an empty
 * Optional. A retryable service error gets one more attempt after the delay the service suggests.
 */
package com.zoho.log360.casb.crps.stratus;

import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.rest.model.HeadObjectRequest;
import com.zoho.stratus.sdk.rest.model.StratusObject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StratusHeadObjectBuilder
{
  private static final Logger log = LoggerFactory.getLogger(StratusHeadObjectBuilder.class);
  private String key;
  private final HeadObjectRequest.Builder builder = HeadObjectRequest.builder().overrideConfiguration(StratusProvider.getOverrideConfiguration()).organizationId(StratusProvider.getOrgId());
  private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

  public void bucketName(String bucketName)
  {
    builder.bucketName(bucketName);
  }

  public void key(String key)
  {
    this.key = key;
    // The key is also kept here so that log messages can name it.
    builder.key(key);
  }

  /**
   * An empty result means either that the storage reported nothing or that the check failed, so
   * callers cannot tell these cases apart.
   */
  public Optional<StratusObject> execute()
  {
    HeadObjectRequest request = builder.build();
    Optional<StratusObject> object = Optional.empty();
    try
    {
      object = StratusProvider.getStorage().headObject(request);
    }
    catch (StratusServiceException e)
    {
      SERVER.warn("StratusServiceException while verifying object existence from stratus for key {} and ex: {}",key,e.toString());
      // retry once after the delay suggested by the service
      if(e.retryable())
      {
        // A missing hint means retrying at once. For example, a hint of 2 gives a 2000 ms sleep.
        int retryAfter = e.retryAfterSeconds() == null ? 0 : e.retryAfterSeconds();
        try
        {
          Thread.sleep(retryAfter * 1000L);
          // This retry runs inside the catch block, so an exception it throws is not caught by
          // this method and reaches the caller.
          object = StratusProvider.getStorage().headObject(request);
        }
        catch (InterruptedException ex)
        {
          SERVER.warn("StratusServiceException while waiting for object retrying headObject for key {} and ex : {}",key,ex.getMessage());
          Thread.currentThread().interrupt();
          object = Optional.empty();
        }
      }
    }
    catch (Exception e)
    {
      SERVER.warn("Exception while verifying object existence from stratus for key {} and ex: {}",key,e.getMessage());
    }

    return object;
  }

}
