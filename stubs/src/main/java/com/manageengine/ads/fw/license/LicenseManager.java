// Stand-in for the host product's licence manager. No licence is present here and none can be added: there is no
// licence code (no edition), no licence property and no licence detail.
package com.manageengine.ads.fw.license;

import org.json.JSONObject;

public class LicenseManager {

    public static String getLicenseCode() {
        return null;
    }

    public static String getPropertyValue(String module, String property) {
        return null;
    }

    public static JSONObject getLicenseDetails() {
        return new JSONObject();
    }
}
