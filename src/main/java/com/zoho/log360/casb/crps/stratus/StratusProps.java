/*
 * Typed access to the Stratus settings in stratus.properties, through the owner configuration
 * library. It supplies the region, the organisation id and the OAuth client credentials read by
 * StratusProvider, along with bucket names and path settings.
 */
package com.zoho.log360.casb.crps.stratus;

import com.zoho.log360.casb.crps.config.props.BaseProps;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.ConfigCache;

/**
 * The path is resolved against the process working directory, so the service must be started from
 * the directory that holds the resources folder.
 */
@Config.Sources("file:${user.dir}/resources/properties/stratus.properties")
public interface StratusProps extends Config, BaseProps
{
  /**
   * StratusProvider passes this value to Region.valueOf, so it must spell an enum constant
   * exactly.
   */
  @Key("com.zoho.log360.stratus.common.region")
  @DefaultValue("US")
  String region();

  @Key("com.zoho.log360.stratus.common.orgId")
  String orgId();

  @Key("com.zoho.log360.stratus.common.refreshtoken")
  String refreshToken();

  @Key("com.zoho.log360.stratus.common.apikey.client.id")
  String clientId();

  @Key("com.zoho.log360.stratus.common.apikey.secret")
  String clientSecret();

  @Key("com.zoho.log360.stratus.common.log.bucket")
  String logBucket();

  @Key("com.zoho.log360.stratus.common.mod.bucket")
  String modBucket();

  @Key("com.zoho.log360.stratus.auditlog.logsPath")
  String logsPath();

  @Key("com.zoho.log360.stratus.modFilesPath")
  String modFilesPath();

  @Key("com.zoho.log360.stratus.managedApps.path")
  String managedAppsPath();

  static StratusProps props()
  {
    // ConfigCache returns the same cached instance for this interface on later calls. The JVM
    // system properties are supplied as an extra property source.
    return ConfigCache.getOrCreate(StratusProps.class, System.getProperties());
  }
}
