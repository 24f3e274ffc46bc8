// Stand-in for the host product's script message bundle: the bundle named i18n.bundle in
// resources/properties/community-host.properties, in the request's locale.
package com.manageengine.ads.fw.common.i18n;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class I18N {
    private static final I18N INSTANCE = new I18N();

    public static I18N getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getJSBundle(HttpServletRequest request) {
        ResourceBundle bundle = ResourceBundle.getBundle(CommonUtil.getProductSettings().getProperty("i18n.bundle"), request.getLocale());
        Map<String, String> messages = new LinkedHashMap<>();
        bundle.keySet().forEach(key -> messages.put(key, bundle.getString(key)));
        return messages;
    }
}
