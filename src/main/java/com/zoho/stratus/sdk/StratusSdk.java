/*
 * Returns a fixed SDK name and reads the SDK version from the first line of a classpath resource.
 * The version is read once and then cached in a static field.
 */
package com.zoho.stratus.sdk;

import com.zoho.stratus.sdk.core.exception.StratusSdkException;
import com.zoho.stratus.sdk.utils.Validate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StratusSdk {

  public static final String SDK_DEFAULT_NAME = "stratus-java-sdk";

  public static final String VERSION_RESOURCE = "resources/version.txt";

  private static String version;

  private static String readVersion() {
    try (InputStream in = StratusSdk.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
      // Only the first line is used, trimmed of whitespace, so a blank first line fails the state
      // check instead of caching an empty version.
      String version = reader.readLine().trim();
      Validate.state(!version.isEmpty(), "sdk version not determinable");
      return version;
    } catch (IOException e) {
      throw new StratusSdkException(
          "read_failed", "failed to read sdk version: " + e, e);
    }
  }
  public static String getName() {
    return SDK_DEFAULT_NAME;
  }

  /**
   * Synchronized so that concurrent first calls read the resource only once; every later call
   * returns the cached string.
   */
  public static synchronized String getVersion() {
    if (version == null) {
      version = StratusSdk.readVersion();
    }

    return version;
  }
}
