// Stand-in for the host product's list of integrated products: their display names are the comma-separated
// integrated.products in resources/properties/community-host.properties.
package com.manageengine.ads.fw.util.jumpto;

import com.manageengine.ads.fw.util.CommonUtil;

import org.json.JSONArray;

public class JumpToHandler {

    /** Only the DISPLAY_NAME attribute is kept in the settings. */
    public static JSONArray getProductAttribute(boolean integratedOnly, boolean includeSelf, String attribute) {
        JSONArray values = new JSONArray();
        String products = CommonUtil.getProductSettings().getProperty("integrated.products", "");
        if ("DISPLAY_NAME".equals(attribute)) {
            for (String product : products.split(",")) {
                if (!product.isBlank()) {
                    values.put(product.trim());
                }
            }
        }
        return values;
    }
}
