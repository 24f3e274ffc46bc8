/*
 * Maps an encoding name to an enum: exact lowercase "gzip" and "br" match, while null or any other
 * text, including "GZIP", gives IDENTITY.
 */
package com.zoho.stratus.sdk.rest.model;

public enum ContentEncoding {
  GZIP,
  BR,
  IDENTITY;

  public static ContentEncoding byName(String encodingStr) {
    if (encodingStr == null) {
      return ContentEncoding.IDENTITY;
    }

    switch (encodingStr) {
      case "gzip":
        return GZIP;
      case "br":
        return BR;
      default:
        return IDENTITY;
    }
  }
}
