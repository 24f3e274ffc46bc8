// Stand-in for the host product's memory check: the machine's physical memory as the JVM reports it.
package com.manageengine.ads.startup.util;

import java.lang.management.ManagementFactory;

public class MemoryManagement {

    public static long getSystemRamSizeinMB() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize()
                / (1024 * 1024);
    }
}
