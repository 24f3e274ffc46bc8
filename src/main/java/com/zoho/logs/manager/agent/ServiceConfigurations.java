package com.zoho.logs.manager.agent;

import com.zoho.logs.common.jsonorg.JSONObject;
import com.zoho.logs.common.util.IOUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-service settings (e.g. MultiMaster_HOST, MultiMaster_PORT) keyed by service name, kept in
 * a state file in the agent's conf directory, and this process's org id.
 */
public class ServiceConfigurations {

    private static final Logger LOGGER = Logger.getLogger(ServiceConfigurations.class.getName());
    static final String STATE_FILE_NAME = "service_configurations.json";

    public static volatile JSONObject serviceConfigurationsJson = new JSONObject();
    private static String myOrgID = null;

    public static String getMyOrgID() {
        return myOrgID;
    }

    public static void setMyOrgID(String orgID) {
        myOrgID = orgID;
    }

    /**
     * A missing state file leaves the current settings as they are.
     */
    public static void loadFromStateFile() throws Exception {
        File stateFile = new File(AgentManager.getConfDirPath(), STATE_FILE_NAME);
        if (!stateFile.isFile()) {
            LOGGER.log(Level.FINE, "No service configurations state file at {0}", stateFile);
            return;
        }
        serviceConfigurationsJson = IOUtil.readFileAsJson(stateFile.getPath());
    }
}
