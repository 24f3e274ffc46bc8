/*
 * Builds the User-Agent string once and returns the same cached value on every call.
 */
package com.zoho.stratus.sdk.core.http.internal;

import com.zoho.stratus.sdk.StratusSdk;
import com.zoho.stratus.sdk.utils.JavaPlatform;

public final class UserAgentUtils {

    private static final String DEFAULT_USER_AGENT_HEADER = "stratus-java-sdk";

    private static final String PLATFORM_INFO_FORMAT = "%s; %s %s";


    /**
     * Computed once during class initialization from the SDK version and the platform details, in
     * the form prefix/version (jdk; os osVersion). The two constants above are compile-time
     * constants, so they are ready before this initializer runs.
     */
    private static final String USER_AGENT = buildUserAgent(StratusSdk.getVersion());

    public static String getUserAgentString() {
        return USER_AGENT;
    }

    private static String buildUserAgent(final String sdkVersion) {

        final StringBuilder builder =
                new StringBuilder()
                        .append(DEFAULT_USER_AGENT_HEADER)
                        .append("/")
                        .append(sdkVersion)
                        .append(" (")
                        .append(getPlatformInfo())
                        .append(")");

        return builder.toString();
    }


    private static String getPlatformInfo() {
        final String javaVersion = JavaPlatform.getJdkVersion();
        final String osName = JavaPlatform.getOperatingSystem();
        final String osVersion = JavaPlatform.getOperatingSystemVersion();
        return String.format(PLATFORM_INFO_FORMAT, javaVersion, osName, osVersion);
    }

}
