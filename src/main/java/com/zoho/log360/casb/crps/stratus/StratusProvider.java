/*
 * Process-wide holder for the Stratus client. On class load it reads the properties, builds one
 * storage client for the configured region, and builds one request override configuration that
 * carries the OAuth credential. Every request builder attaches that configuration and the
 * organisation id to its requests.
 */
package com.zoho.log360.casb.crps.stratus;

import com.zoho.stratus.sdk.Region;
import com.zoho.stratus.sdk.StratusStorage;
import com.zoho.stratus.sdk.StratusStorageBuilder;
import com.zoho.stratus.sdk.core.RequestOverrideConfiguration;
import com.zoho.stratus.sdk.core.http.SdkRequestOverrideConfiguration;
import com.zoho.stratus.sdk.rest.SdkAttribute;
import com.zoho.stratus.sdk.rest.oauth2.Credential;

public class StratusProvider
{
  private static final StratusProps STRATUS_PROPS = StratusProps.props();
  /**
   * An unknown region string makes valueOf throw, and the class then fails to load.
   */
  private static final Region REGION = Region.valueOf(STRATUS_PROPS.region());
  private static final String ORG_ID = STRATUS_PROPS.orgId();
  private static final String ORG_CLIENT_ID = STRATUS_PROPS.clientId();
  private static final String ORG_CLIENT_SECRET = STRATUS_PROPS.clientSecret();
  private static final String STRATUS_REFRESH_TOKEN = STRATUS_PROPS.refreshToken();

  public static String getOrgId()
  {
    return ORG_ID;
  }

  public static StratusStorage getStorage()
  {
    return STRATUS_STORAGE;
  }

  public static RequestOverrideConfiguration getOverrideConfiguration()
  {
    return REQUEST_OVERRIDE_CONFIGURATION;
  }

  /**
   * Static initialisers run in the order they appear in the source, so this runs after the
   * property fields above are set.
   */
  private final static StratusStorage STRATUS_STORAGE = StratusStorageBuilder.builder()
      .forRegion(REGION)
      .useOAuth2()
      .build();
  /**
   * The credential travels on each request through this override rather than on the client. A
   * request built without it has no credential attached.
   */
  private static final RequestOverrideConfiguration REQUEST_OVERRIDE_CONFIGURATION;

  static {
    // This block runs after STRATUS_STORAGE is built, so both are ready before any getter returns.
    Credential userCredential = Credential.builder().clientId(ORG_CLIENT_ID).clientSecret(ORG_CLIENT_SECRET).refreshToken(STRATUS_REFRESH_TOKEN).build();
    REQUEST_OVERRIDE_CONFIGURATION = SdkRequestOverrideConfiguration.builder().putAttribute(SdkAttribute.CREDENTIAL, userCredential).build();
  }
}
