/*
 * Reports whether the configured role is mcp, ignoring case, and reads the role only once at class
 * initialisation.
 */
package com.zoho.log360.casb.crps.config.role;

import com.zoho.log360.casb.crps.config.props.ServerProps;

public final class RoleHandler {

    private RoleHandler() {} // instantiation is forbidden

    private static final String MCP = "mcp";

    private static final boolean IS_MCP_ROLE = MCP.equalsIgnoreCase(ServerProps.props().role());

    public static boolean isMCPRole() {
        return IS_MCP_ROLE;
    }
}
