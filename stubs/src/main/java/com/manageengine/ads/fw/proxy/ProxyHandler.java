// Stand-in for the host product framework's proxy settings: proxy.server, proxy.port, proxy.user and proxy.password
// in resources/properties/community-host.properties; an empty object when no proxy is set.
package com.manageengine.ads.fw.proxy;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Properties;

import org.json.JSONObject;

public class ProxyHandler {

    public static JSONObject getProxySettings() {
        Properties settings = CommonUtil.getProductSettings();
        JSONObject proxy = new JSONObject();
        if (settings.getProperty("proxy.server") != null) {
            proxy.put("SERVER_NAME", settings.getProperty("proxy.server"));
            proxy.put("PORT", settings.getProperty("proxy.port"));
            proxy.put("USER_NAME", settings.getProperty("proxy.user"));
            proxy.put("PASSWORD", settings.getProperty("proxy.password"));
        }
        return proxy;
    }
}
