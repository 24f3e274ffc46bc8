package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.manager.agent.AgentConf;

/**
 * The agent's settings. They are read from the same logging.properties as AgentConf's.
 */
public class AgentConfigManager {

    public static final AgentConfig AGENT_CONFIG = new AgentConfig();

    private AgentConfigManager() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static class AgentConfig {

        /**
         * null when the key is not set.
         */
        public String getString(String key) {
            return AgentConf.LoggingConf.getConf(key, null);
        }
    }
}
