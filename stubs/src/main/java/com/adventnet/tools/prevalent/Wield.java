// Stand-in for the host product's licence reader. No licence is present here and none can be added: no licensed
// user, no licence type, no module properties.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public String getUserName() {
        return null;
    }

    public String getLicenseTypeString() {
        return null;
    }

    public Properties getModuleProperties(String module) {
        return new Properties();
    }
}
