/*
 * Stand-in for the threat-intel lookup library (com.zoho.security.tip), which no registry serves:
 * where the indicator files are kept (resources/data/tip under the working directory).
 */
package com.zoho.security.tip;

import java.io.File;

public final class TIPAgentConstants {

    public static final String TIP_AGENT_DEFAULT_DIRECTORY_PATH =
            System.getProperty("user.dir") + File.separator + "resources" + File.separator + "data" + File.separator + "tip";

    private TIPAgentConstants() {
    }
}
