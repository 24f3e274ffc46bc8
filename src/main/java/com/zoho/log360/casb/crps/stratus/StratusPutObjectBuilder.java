/*
 * Builds and sends a single Stratus upload. Callers set the bucket, the key, the content (either
 * bytes or a file), the content type, caching, expiry, metadata and replacement options on a
 * builder that already carries the shared credential and organisation id, then call execute(). It
 * returns the HTTP response on success and null on a handled failure. A retryable service error
 * gets one more attempt after the delay the service suggests.
 */
package com.zoho.log360.casb.crps.stratus;

import com.zoho.nebula.requests.Response;
import com.zoho.stratus.sdk.core.exception.StratusServiceException;
import com.zoho.stratus.sdk.rest.model.CacheControl;
import com.zoho.stratus.sdk.rest.model.PutObjectRequest;
import com.zoho.stratus.sdk.rest.model.PutObjectResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StratusPutObjectBuilder
{
  private static final Logger log = LoggerFactory.getLogger(StratusPutObjectBuilder.class);
  private String key;
  private final PutObjectRequest.Builder builder = PutObjectRequest.builder().overrideConfiguration(StratusProvider.getOverrideConfiguration()).organizationId(StratusProvider.getOrgId());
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

  public void cacheControl(CacheControl cc)
  {
    builder.cacheControl(cc);
  }

  /**
   * A boxed overload sits alongside the primitive overload below. A plain long argument selects
   * the primitive one, while a Long object, including null, selects this one.
   */
  public void expiresAfter(Long ttl)
  {
    builder.expiresAfter(ttl);
  }

  public void contentType(String contentType)
  {
    builder.contentType(contentType);
  }

  public void content(byte[] content)
  {
    builder.contentBytes(content,true);
  }

  public void content(File file)
  {
    builder.contentFile(file,true);
  }

  public void replaceExisting()
  {
    builder.replaceExisting();
  }

  public void metaData(String key, String value)
  {
    // Wraps the single pair in a new one-entry map and sends it through the map overload.
    Map<String, String> metaData = new HashMap<>();
    metaData.put(key, value);
    this.metaData(metaData);
  }

  public void metaData(Map<String, String> metaData)
  {
    builder.metadata(metaData);
  }

  public void expiresAfter(long sec)
  {
    builder.expiresAfter(sec);
  }

  public Response execute()
  {
    PutObjectRequest request = builder.build();
    try
    {
      PutObjectResponse putObjectResponse = StratusProvider.getStorage().putObject(request);
      Response response = putObjectResponse.response();
      // The success log is written only for the first attempt; a successful retry returns without
      // it.
      SERVER.info("{} - File upload successful",key);
      return response;
    }
    catch(StratusServiceException e)
    {
      SERVER.error("StratusServiceException while putting object into stratus for key : {} and ex: {}",key,e.toString());
      // retry once after the delay suggested by the service
      if(e.retryable())
      {
        // A missing hint means retrying at once. For example, a hint of 5 gives a 5000 ms sleep.
        int retryAfter = e.retryAfterSeconds() == null ? 0 : e.retryAfterSeconds();
        try
        {
          Thread.sleep(retryAfter * 1000L);
          // This retry runs inside the catch block, so an exception it throws is not caught by
          // this method and reaches the caller.
          PutObjectResponse putObjectResponse = StratusProvider.getStorage().putObject(request);
          return putObjectResponse.response();
        }
        catch(InterruptedException ex)
        {
          SERVER.error("StratusServiceException while waiting for object re-upload for key : {} and ex: {}",key,ex.getMessage());
          Thread.currentThread().interrupt();
          // On interrupt, the interrupt flag is restored and null is returned without a retry.
          return null;
        }
      }
    }
    catch(Exception e)
    {
      SERVER.error("Exception while putting object into stratus for key : {} and ex: {}",key,e.getMessage());
    }
    // Reached after a non-retryable service error or any other exception, each of which has
    // already been logged.
    return null;
  }
}
