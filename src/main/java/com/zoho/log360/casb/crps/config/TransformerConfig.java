/*
 * Holds the port and executable path shared by transformer server configurations; each subclass
 * supplies its command list, a display name and the logger for that server.
 */
package com.zoho.log360.casb.crps.config;

import java.util.List;

import org.slf4j.Logger;

public abstract class TransformerConfig {
    private final int port;
    private final String executablePath;

    protected TransformerConfig(int port, String executablePath) {
        this.port = port;
        this.executablePath = executablePath;
    }

    public int port() { return port; }

    public String executablePath() { return executablePath; }

    public abstract List<String> buildCommand();

    public abstract String serverName();

    public abstract Logger serverLogger();
}
