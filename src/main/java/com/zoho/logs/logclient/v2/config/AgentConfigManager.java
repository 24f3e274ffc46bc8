/*
 * Exposes one shared AgentConfig for reading agent settings; the class cannot be instantiated.
 */
package com.zoho.logs.logclient.v2.config;

public class AgentConfigManager {

    public static final AgentConfig AGENT_CONFIG = new AgentConfig();

    private AgentConfigManager() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
