/*
 * Constant logger names passed to LoggerFactory.getLogger to get named loggers, such as SERVER_OUT
 * used by the codec classes.
 */
package com.zoho.log360.casb.crps.logger.debug;

public class LoggerTypes {

    private LoggerTypes() {

    }

    public static final String CHANNEL_EVENTS = "CHANNEL_EVENTS";
    public static final String TRANSACTIONS_IN = "TRANSACTIONS_IN";
    public static final String TRANSACTIONS_OUT = "TRANSACTIONS_OUT";
    public static final String SERVER_OUT = "SERVER_OUT";
    public static final String NODE_SERVER = "NODE_SERVER";
    public static final String RUST_SERVER = "RUST_SERVER";

}
