/*
 * Builds a TransformerConfig for one transformer kind. create() reads the transformer port from
 * server properties, asks the subclass for its executable path, and hands both to the subclass's
 * createConfig. The Node and Rust creators differ only in which path property they read and which
 * config class they construct.
 */
package com.zoho.log360.casb.crps.config;

import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.config.props.ServerProps;

public abstract class TransformerConfigCreator {
    private static final PathProps PATH_PROPS = PathProps.props();

    protected abstract TransformerConfig createConfig(int port, String executablePath);

    protected abstract String executablePath();

    public TransformerConfig create() {
        // The port is read from ServerProps on every call, while the path properties are captured
        // once in PATH_PROPS. Both kinds use the same transformer port.
        int port = ServerProps.props().transformerPort();
        return createConfig(port, executablePath());
    }

    /**
     * Delegates to the enum, which supplies a new creator each time.
     */
    public static TransformerConfigCreator of(TransformerType type) {
        return type.creator();
    }

    public static class NodeTransformerConfigCreator extends TransformerConfigCreator {

        @Override
        protected String executablePath() {
            return PATH_PROPS.nodeServer();
        }

        @Override
        protected TransformerConfig createConfig(int port, String executablePath) {
            return new NodeTransformerConfig(port, executablePath);
        }

    }

    public static class RustTransformerConfigCreator extends TransformerConfigCreator {

        @Override
        protected String executablePath() {
            return PATH_PROPS.rustServer();
        }

        @Override
        protected TransformerConfig createConfig(int port, String executablePath) {
            return new RustTransformerConfig(port, executablePath);
        }

    }
}
