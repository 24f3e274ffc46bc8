/*
 * Names of the path and header parameters shared by route patterns and handlers; the class cannot
 * be instantiated.
 */
package com.zoho.log360.casb.crps.routes;

public class RouteParams {

    public static final String ORG_ID = "orgId";

    public static final String APP_NAME = "appName";

    public static final String INSTANCE_TOKEN = "encapiKey";

    public static final String CONFIG_ID = "configId";

    private RouteParams() {}
}
