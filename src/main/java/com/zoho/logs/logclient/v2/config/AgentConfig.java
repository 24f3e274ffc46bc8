package com.zoho.logs.logclient.v2.config;

import com.zoho.logs.manager.agent.AgentConf;

/**
 * The agent's settings, read from the same logging.properties as AgentConf's.
 */
public class AgentConfig {

    /**
     * null when the key is not set.
     */
    public String getString(String key) {
        return AgentConf.LoggingConf.getConf(key, null);
    }
}
