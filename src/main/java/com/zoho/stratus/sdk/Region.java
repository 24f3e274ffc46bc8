package com.zoho.stratus.sdk;

/**
 * Enumeration that lists all available Regions that hold stratus service.
 */
public enum Region {
  /**
   * Constant names are lower-cased to form the zone key, e.g. UAE becomes "uae".
   */
  US,
  EU,
  IN,
  AU,
  CN,
  JP,
  CA,
  UK,
  SA,
  UAE,
  CHARM,
  UBI,
  LOCAL,
  DEV,
  NICLABS,
  NRC,
  AWSCRM,
  INARATTAI,
  NCC,
  INZCORP,
  SG,
  INEC
}
