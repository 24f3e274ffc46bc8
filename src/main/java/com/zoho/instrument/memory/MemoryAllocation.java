package com.zoho.instrument.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Bytes a thread has allocated so far, from the JVM's thread MX bean; 0 where the JVM does not
 * measure it.
 */
public class MemoryAllocation {

	private static final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

	public static long getAllocatedBytes(long threadId) {
		if (bean instanceof com.sun.management.ThreadMXBean) {
			long bytes = ((com.sun.management.ThreadMXBean) bean).getThreadAllocatedBytes(threadId);
			return bytes < 0 ? 0 : bytes;
		}
		return 0;
	}
}
