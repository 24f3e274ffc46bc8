/*
 * Receives a JSON body holding "uuid" and "instance-token" and stores the token under the uuid
 * key, first in Hypermem and then as an object in the Stratus log bucket. Any failure, from JSON
 * parsing, a missing key or either store, is caught and logged and returns a 500 JSON message.
 * Success returns 200.
 */
package com.zoho.log360.casb.crps.routes.handlers.crpsNative;

import com.zoho.log360.casb.crps.cache.hypermem.HypermemClient;
import com.zoho.log360.casb.crps.proxy.http.FullProxyRequest;
import com.zoho.log360.casb.crps.proxy.http.FullProxyResponse;
import com.zoho.log360.casb.crps.routes.RouteHandler;
import com.zoho.log360.casb.crps.stratus.StratusProps;
import com.zoho.log360.casb.crps.stratus.StratusPutObjectBuilder;
import com.zoho.log360.casb.crps.util.JacksonUtil;

import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Stores the instance token received for a uuid in Hypermem and Stratus.
 */
public class InstanceTokenHandler implements RouteHandler {

  /**
   * The bucket name is read once, when the class is initialized, so later changes to StratusProps
   * are not seen here.
   */
  private static final String LOGS_BUCKET = StratusProps.props().logBucket();

  private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

  @Override
  public void handleRoute(
    FullProxyRequest proxyRequest,
    FullProxyResponse proxyResponse,
    Map<String, String> pathParams
  ) {
    try {
      String content = proxyRequest.content();
      Map<?, ?> jsonContent = JacksonUtil
        .getMapper()
        .readValue(content, Map.class);

      // A missing key makes get return null, and the toString call then throws; the catch below
      // turns that into a 500.
      String instanceToken = jsonContent.get("instance-token").toString();
      String uuid = jsonContent.get("uuid").toString();

      // Store in Hypermem and Stratus
      updateInstanceTokenInHotStorage(uuid, instanceToken);
      // Hypermem is written first, so if this Stratus write fails, the token is already in
      // Hypermem even though the caller receives 500.
      updateInstanceTokenInColdStorage(uuid, instanceToken);

      SERVER.info(
        "Instance Token updated for uuid : {} in Hypermem and Stratus",
        uuid
      );
      proxyResponse
        .status(HttpResponseStatus.OK)
        .content("{\"message\": \"Instance token stored successfully\"}");
    } catch (Exception e) {
      SERVER.error("Error while storing instance token: ", e);
      proxyResponse
        .status(HttpResponseStatus.INTERNAL_SERVER_ERROR)
        .content("{\"message\": \"Failed to store instance token\"}");
    }
  }

  private void updateInstanceTokenInColdStorage(String key, String value) {
    StratusPutObjectBuilder putBuilder = new StratusPutObjectBuilder();
    putBuilder.bucketName(LOGS_BUCKET);
    // The object is replaced, so a repeat request for the same uuid overwrites the token stored
    // earlier.
    putBuilder.replaceExisting();
    putBuilder.contentType(HttpHeaderValues.TEXT_PLAIN.toString());
    putBuilder.key(key);
    // getBytes without an argument encodes with the platform's default charset.
    putBuilder.content(value.getBytes());
    putBuilder.execute();
  }

  private void updateInstanceTokenInHotStorage(String key, String value) {
    HypermemClient.getInstance().set(key, value);
  }
}
