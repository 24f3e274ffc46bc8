/*
 * Holds three string constants; the class has no behaviour.
 */
package com.zoho.log360.casb.crps.modifiers.utils;

public class ZRPConstants {

  public static final String ZRP_SESSION_ID = "zrpSessionId";
  public static final String ZRP_IMAGE      = "zrpImage";
  public static final String ZRP_SOURCE     = "zrpSource";

}
