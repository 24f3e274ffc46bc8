// Stand-in for the host product's per-user locale: every user has the JVM's default locale.
package com.manageengine.ads.fw.i18n;

import java.util.Locale;

public class I18NUtil {

    public static Locale getLocale(Long userId) {
        return Locale.getDefault();
    }
}
