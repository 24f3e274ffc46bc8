/*
 * Records Java runtime and operating-system details from system properties once, when the class is
 * initialized, and exposes them through static fields and matching getters.
 */
package com.zoho.stratus.sdk.utils;

/**
 * Accesses details about the version of Java / JVM and the operating system being used.
 */
public enum JavaPlatform {
    /**
     * The lone semicolon declares an enum with no constants, so the type cannot be instantiated
     * and serves only as a holder for static members.
     */
    ;

    public static final String jdkVersion;
    public static final String jdkVendor;
    public static final String jdkVmName;
    public static final String jdkVmVersion;
    public static final String osName;
    public static final String osVersion;

    public static String getJdkVersion() {
        return jdkVersion;
    }

    public static String getJdkVendor() {
        return jdkVendor;
    }

    public static String getJdkVmName() {
        return jdkVmName;
    }

    public static String getJdkVmVersion() {
        return jdkVmVersion;
    }

    public static String getOperatingSystem() {
        return osName;
    }

    public static String getOperatingSystemVersion() {
        return osVersion;
    }

    static {
        // Each value is read once at class initialization, so later changes to these system
        // properties are not seen. A property that is not set leaves its field null.
        jdkVersion = java.lang.System.getProperty("java.version");
        jdkVendor = java.lang.System.getProperty("java.vendor");
        jdkVmName = java.lang.System.getProperty("java.vm.name");
        jdkVmVersion = java.lang.System.getProperty("java.vm.version");
        osName = java.lang.System.getProperty("os.name");
        osVersion = java.lang.System.getProperty("os.version");
    }
}
