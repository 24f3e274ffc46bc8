/*
 * Describes how to launch the transformer server under Node: buildCommand yields the node
 * executable, a heap flag, the script path and the port, which the superclass holds.
 */
package com.zoho.log360.casb.crps.config;

import com.zoho.log360.casb.crps.config.props.ServerProps;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeTransformerConfig extends TransformerConfig {
    /**
     * Caps the V8 old-generation heap at 12288 MB, that is 12 GB.
     */
    private static final String MEMORY_ALLOC = "--max-old-space-size=12288";
    /**
     * Resolved once at class load; an empty configured path falls back to "node", which the system
     * resolves from PATH.
     */
    private static final String NODE_PATH = ServerProps.props().nodePath().isEmpty() ? "node" : ServerProps.props().nodePath();
    private static final Logger LOGGER = LoggerFactory.getLogger("NODE_SERVER");
    
    public NodeTransformerConfig(final int port, final String executablePath) {
        super(port, executablePath);
    }

    @Override
    public List<String> buildCommand() {
        // Example: port 8080 and path "t.js" give [node, --max-old-space-size=12288, t.js, 8080];
        // List.of throws on a null executable path.
        return List.of(NODE_PATH, MEMORY_ALLOC, executablePath(), Integer.toString(port()));
    }

    @Override
    public String serverName() {
        return "NodeServer";      
    }

    @Override
    public Logger serverLogger() {
        return LOGGER;
    }
    
}
