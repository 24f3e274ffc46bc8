/*
 * Configures the Rust transformer process: its command is the executable path followed by the
 * port, and its output is logged under the RUST_SERVER logger.
 */
package com.zoho.log360.casb.crps.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RustTransformerConfig extends TransformerConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("RUST_SERVER");

    public RustTransformerConfig(int port, String executablePath) {
        super(port, executablePath);
    }

    @Override
    public List<String> buildCommand() {
        // For example, a path of rust-server and port 9000 give the argument list [rust-server,
        // 9000].
        return List.of(
                executablePath(),
                Integer.toString(port())
        );
    }

    @Override
    public String serverName() {
        return "RustServer";
    }

    @Override
    public Logger serverLogger() {
        return LOGGER;
    }
}
